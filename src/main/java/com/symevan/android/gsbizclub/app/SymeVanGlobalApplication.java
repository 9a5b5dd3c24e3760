/*
 * Application subclass that records itself in a static field at onCreate, so
 * Companion.getInstance() reaches it from anywhere, and makes sure a random install UUID is
 * stored. It also keeps a crypto key that callers set and one app-wide RxBus.
 */
package com.symevan.android.gsbizclub.app;

import android.app.Application;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

import java.util.UUID;

import preference.AppPreference;

public class SymeVanGlobalApplication extends Application {

    public static final Companion Companion = new Companion();
    /**
     * Null until onCreate runs. ApiClient, AppPreference and AppUtil reach it through Companion,
     * so using them earlier fails.
     */
    private static SymeVanGlobalApplication instance;

    private final RxBus rxBus = new RxBus();
    /**
     * Null until setCryptoKey is called; it is kept in memory only, not in preferences.
     */
    private String cryptoKey;

    public static final class Companion {
        public SymeVanGlobalApplication getInstance() {
            return instance;
        }
    }

    /**
     * App-wide event bus: whatever is sent reaches every subscriber of toObservable().
     */
    public static final class RxBus {
        private final PublishSubject<Object> subject = PublishSubject.create();

        public void send(Object event) {
            subject.onNext(event);
        }

        public Observable<Object> toObservable() {
            return subject;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // WebBridge.sendPushRegistration sends this install's id as acsUnqId.
        AppPreference.Store store = AppPreference.Companion.getInstance().getStore();
        // Only the first start stores an id, so the same value is sent on every later launch until
        // the app's data is cleared.
        if (store.get("UUID") == null) {
            store.put("UUID", UUID.randomUUID().toString());
        }
    }

    public String getCryptoKey() {
        return cryptoKey;
    }

    public void setCryptoKey(String cryptoKey) {
        this.cryptoKey = cryptoKey;
    }

    public RxBus getRxBus() {
        return rxBus;
    }
}
