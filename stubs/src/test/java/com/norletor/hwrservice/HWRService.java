/*
 * Answers each request at once through the caller's result callback, failing for names that are
 * not HWRLocale constants. Setting a language tells every added listener before onSuccess.
 * Installing creates the language's folder under files/hwr and succeeds again if the language is
 * already installed. Uninstalling removes the folder. The language list and current language live
 * only in this service object.
 */
package com.norletor.hwrservice;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.norletor.commonframework.handwritingrecognition.HWRLocale;
import com.norletor.commonframework.handwritingrecognition.LocaleStatus;
import com.norletor.commonframework.handwritingrecognition.service.IHWRBundleResult;
import com.norletor.commonframework.handwritingrecognition.service.IHWRCurrentLocaleListener;
import com.norletor.commonframework.handwritingrecognition.service.IHWRResult;
import com.norletor.commonframework.handwritingrecognition.service.IHWRService;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the board's handwriting service (another app). It keeps the current language
 * (en_US at start) and the set of languages whose text assets are installed in memory; an
 * installed language's text data folder is an empty folder under this service's files.
 */
public class HWRService extends Service {
    private final Set<String> installed = new LinkedHashSet<>();
    private final List<IHWRCurrentLocaleListener> listeners = new ArrayList<>();
    private String currentLocale = HWRLocale.en_US.name();

    private final IHWRService.Stub binder = new IHWRService.Stub() {
        @Override
        public void installTextAssets(String locale, IHWRBundleResult result) throws RemoteException {
            if (!isKnown(locale)) {
                result.onFail("Unknown locale: " + locale);
                return;
            }
            installed.add(locale);
            textDataDir(locale).mkdirs();
            Bundle bundle = new Bundle();
            bundle.putString("locale", locale);
            result.onResult(bundle);
        }

        @Override
        public void uninstallTextAssets(String locale, IHWRResult result) throws RemoteException {
            if (!installed.remove(locale)) {
                result.onFail("Text assets not installed: " + locale);
                return;
            }
            textDataDir(locale).delete();
            result.onSuccess();
        }

        @Override
        public void listTextAssets(IHWRBundleResult result) throws RemoteException {
            ArrayList<LocaleStatus> assets = new ArrayList<>();
            for (HWRLocale locale : HWRLocale.values()) {
                assets.add(new LocaleStatus(locale.name(), installed.contains(locale.name())));
            }
            Bundle bundle = new Bundle();
            bundle.putParcelableArrayList("assets", assets);
            result.onResult(bundle);
        }

        @Override
        public void getCurrentLocale(IHWRBundleResult result) throws RemoteException {
            Bundle bundle = new Bundle();
            bundle.putString("locale", currentLocale);
            result.onResult(bundle);
        }

        @Override
        public void setCurrentLocale(String locale, IHWRResult result) throws RemoteException {
            if (!isKnown(locale)) {
                result.onFail("Unknown locale: " + locale);
                return;
            }
            currentLocale = locale;
            for (IHWRCurrentLocaleListener listener : listeners) {
                listener.onChange(locale);
            }
            result.onSuccess();
        }

        @Override
        public void addCurrentLocaleListener(IHWRCurrentLocaleListener listener) {
            listeners.add(listener);
        }

        @Override
        public void getLocalTextDataPath(String locale, IHWRBundleResult result) throws RemoteException {
            if (!installed.contains(locale)) {
                result.onFail("Text assets not installed: " + locale);
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("path", textDataDir(locale).getPath());
            result.onResult(bundle);
        }
    };

    private static boolean isKnown(String locale) {
        for (HWRLocale known : HWRLocale.values()) {
            if (known.name().equals(locale)) {
                return true;
            }
        }
        return false;
    }

    private File textDataDir(String locale) {
        return new File(getFilesDir(), "hwr/" + locale);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
