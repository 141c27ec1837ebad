package com.norletor.kappiq.ui;

/**
 * The {@code IQRGraphicCotroller} defines an interface for controlling the QR Code on
 * WhiteBoard.
 */
public interface IQRGraphicCotroller {

    /**
     * Instructs the {@code Presenter} to show the QR Graphic or QR Panel.
     */
    void showQrGraphic();

    /**
     * Instructs the {@code Presenter} to hide the QR Graphic or QR Panel.
     */
    void hideQrGraphic();

    /**
     * Instructs the {@code Presenter} to enable the QR Code or disable it.
     *
     * @param enable set to {@code true} if the QR code is enabled, otherwise set to {@code false}
     */
    void setQrCodeEnabled(boolean enable);
}
