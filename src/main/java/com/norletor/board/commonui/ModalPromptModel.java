/*
 * Immutable description of a prompt card, made through the nested Builder. Each setter stores one
 * value and returns the builder, and build copies every value into the final fields. Unset ints
 * stay 0 and unset references stay null, which NewModalPromptView reads as absent text, icon,
 * colour or handler. The erase rect is copied on build and on every read, so later changes to the
 * rect given to the builder, or to one returned by the getter, never reach the model.
 */
package com.norletor.board.commonui;

import android.graphics.Rect;
import android.view.View;

/**
 * What a prompt card shows, where, and what its buttons do. Resource ids of 0 mean "none": a
 * button without text is not shown.
 */
public final class ModalPromptModel {
    /**
     * Card position, applied as the card's left and top margins inside its layer, in pixels.
     */
    private final int x;
    private final int y;
    /**
     * String resource id of the main text; 0 hides that text view.
     */
    private final int dialogInfoRes;
    private final int moreInfoRes;
    /**
     * A colour resource id, not a colour value; 0 leaves the header's current background as it
     * was.
     */
    private final int headerColor;
    /**
     * Drawable resource id of the icon; 0 hides the icon.
     */
    private final int dialogIconRes;
    private final Rect eraseRect;
    /**
     * String resource id; 0 hides the OK button, whatever its background and handler are.
     */
    private final int okButtonText;
    /**
     * Drawable resource id; 0 keeps the button's existing background.
     */
    private final int okButtonBackground;
    private final int noButtonText;
    private final int noButtonBackground;
    private final int neutralButtonText;
    private final int neutralButtonBackground;
    /**
     * May be null: clicking the button still hides the prompt and just runs nothing else.
     */
    private final View.OnClickListener yesHandler;
    private final View.OnClickListener noHandler;
    private final View.OnClickListener neutralHandler;
    /**
     * Called when a touch outside the card dismisses the prompt; null means the dismissal is not
     * reported.
     */
    private final DialogLayout.OnCancelListener cancelListener;

    private ModalPromptModel(Builder builder) {
        x = builder.x;
        y = builder.y;
        dialogInfoRes = builder.dialogInfoRes;
        moreInfoRes = builder.moreInfoRes;
        headerColor = builder.headerColor;
        dialogIconRes = builder.dialogIconRes;
        // Defensive copy, so the builder can be reused, or its rect changed after build, without
        // altering this model.
        eraseRect = builder.eraseRect == null ? null : new Rect(builder.eraseRect);
        okButtonText = builder.okButtonText;
        okButtonBackground = builder.okButtonBackground;
        noButtonText = builder.noButtonText;
        noButtonBackground = builder.noButtonBackground;
        neutralButtonText = builder.neutralButtonText;
        neutralButtonBackground = builder.neutralButtonBackground;
        yesHandler = builder.yesHandler;
        noHandler = builder.noHandler;
        neutralHandler = builder.neutralHandler;
        cancelListener = builder.cancelListener;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getDialogInfoRes() {
        return dialogInfoRes;
    }

    public int getMoreInfoRes() {
        return moreInfoRes;
    }

    /** A colour resource id. */
    public int getHeaderColor() {
        return headerColor;
    }

    public int getDialogIconRes() {
        return dialogIconRes;
    }

    /**
     * Area of the screen, in window coordinates, that the prompt leaves to the views below it.
     */
    public Rect getEraseRect() {
        return eraseRect == null ? null : new Rect(eraseRect);
    }

    public int getOkButtonText() {
        return okButtonText;
    }

    public int getOkButtonBackground() {
        return okButtonBackground;
    }

    public int getNoButtonText() {
        return noButtonText;
    }

    public int getNoButtonBackground() {
        return noButtonBackground;
    }

    public int getNeutralButtonText() {
        return neutralButtonText;
    }

    public int getNeutralButtonBackground() {
        return neutralButtonBackground;
    }

    public View.OnClickListener getYesHandler() {
        return yesHandler;
    }

    public View.OnClickListener getNoHandler() {
        return noHandler;
    }

    public View.OnClickListener getNeutralHandler() {
        return neutralHandler;
    }

    public DialogLayout.OnCancelListener getCancelListener() {
        return cancelListener;
    }

    public static class Builder {
        private int x;
        private int y;
        private int dialogInfoRes;
        private int moreInfoRes;
        private int headerColor;
        private int dialogIconRes;
        private Rect eraseRect;
        private int okButtonText;
        private int okButtonBackground;
        private int noButtonText;
        private int noButtonBackground;
        private int neutralButtonText;
        private int neutralButtonBackground;
        private View.OnClickListener yesHandler;
        private View.OnClickListener noHandler;
        private View.OnClickListener neutralHandler;
        private DialogLayout.OnCancelListener cancelListener;

        public Builder setX(int x) {
            this.x = x;
            return this;
        }

        public Builder setY(int y) {
            this.y = y;
            return this;
        }

        public Builder setDialogInfoRes(int dialogInfoRes) {
            this.dialogInfoRes = dialogInfoRes;
            return this;
        }

        public Builder setMoreInfoRes(int moreInfoRes) {
            this.moreInfoRes = moreInfoRes;
            return this;
        }

        /**
         * Takes a colour resource id, resolved through Context.getColor when the prompt is shown;
         * an ARGB value passed here would be treated as an id.
         */
        public Builder setHeaderColor(int headerColorRes) {
            this.headerColor = headerColorRes;
            return this;
        }

        public Builder setDialogIconRes(int dialogIconRes) {
            this.dialogIconRes = dialogIconRes;
            return this;
        }

        /**
         * Stored by reference until build copies it, so changes made to the rect before build do
         * show up in the model.
         */
        public Builder setEraseRect(Rect eraseRect) {
            this.eraseRect = eraseRect;
            return this;
        }

        public Builder setOkButtonText(int okButtonText) {
            this.okButtonText = okButtonText;
            return this;
        }

        public Builder setOkButtonBackground(int okButtonBackground) {
            this.okButtonBackground = okButtonBackground;
            return this;
        }

        public Builder setNoButtonText(int noButtonText) {
            this.noButtonText = noButtonText;
            return this;
        }

        public Builder setNoButtonBackground(int noButtonBackground) {
            this.noButtonBackground = noButtonBackground;
            return this;
        }

        public Builder setNeutralButtonText(int neutralButtonText) {
            this.neutralButtonText = neutralButtonText;
            return this;
        }

        public Builder setNeutralButtonBackground(int neutralButtonBackground) {
            this.neutralButtonBackground = neutralButtonBackground;
            return this;
        }

        public Builder setYesHandler(View.OnClickListener yesHandler) {
            this.yesHandler = yesHandler;
            return this;
        }

        public Builder setNoHandler(View.OnClickListener noHandler) {
            this.noHandler = noHandler;
            return this;
        }

        public Builder setNeutralHandler(View.OnClickListener neutralHandler) {
            this.neutralHandler = neutralHandler;
            return this;
        }

        public Builder setCancelListener(DialogLayout.OnCancelListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        /**
         * The builder can be reused: each build takes the builder's values at that moment, while
         * models built earlier keep theirs, except that the handler and listener objects are
         * shared between them.
         */
        public ModalPromptModel build() {
            return new ModalPromptModel(this);
        }
    }
}
