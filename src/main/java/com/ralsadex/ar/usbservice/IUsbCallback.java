/*
 * Carries two kinds of string messages, command responses and sensor events, over Binder to
 * whoever holds an IUsbCallback. Stub is the receiving side: it reads each incoming transaction by
 * its code and calls the abstract commandResp or sensorEvent that a subclass implements. Proxy is
 * the sending side: it wraps a remote IBinder and packs each call into a parcel that starts with
 * the interface token. asInterface chooses between the two. Both calls are one-way, so a sender
 * never waits for the receiver.
 */
package com.ralsadex.ar.usbservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUsbCallback extends IInterface {
    void commandResp(String result) throws RemoteException;

    void sensorEvent(String event) throws RemoteException;

    public static abstract class Stub extends Binder implements IUsbCallback {

        private static class Proxy implements IUsbCallback {
            /**
             * All calls are sent through this binder, and asBinder returns it so the proxy can be
             * passed on or compared.
             */
            private IBinder remoteBinder;

            Proxy(IBinder iBinder) {
                this.remoteBinder = iBinder;
            }

            public IBinder asBinder() {
                return this.remoteBinder;
            }

            public void commandResp(String result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    // enforceInterface on the receiving side checks this token against DESCRIPTOR
                    // before the string is read.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(result);
                    // FLAG_ONEWAY makes this a one-way call. There is no reply parcel, the caller
                    // does not wait, and remote exceptions are not returned.
                    this.remoteBinder.transact(2, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void sensorEvent(String event) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(event);
                    // Code 1 must match case 1 in onTransact, which routes to sensorEvent; if it
                    // were swapped with commandResp's 2, events would reach the wrong method.
                    this.remoteBinder.transact(1, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * Stub and Proxy must agree on this value, because it is both the token in every parcel
         * and the key for queryLocalInterface.
         */
        private static final String DESCRIPTOR = "com.ralsadex.ar.usbservice.IUsbCallback";

        public Stub() {
            // Registering under DESCRIPTOR lets queryLocalInterface on this object return the
            // object itself within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IUsbCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface _iface = iBinder.queryLocalInterface(DESCRIPTOR);
            // In the same process the attached Stub is returned and calls skip parcels. Across
            // processes the lookup gives null and a Proxy is built. A null binder yields null.
            return (_iface == null || !(_iface instanceof IUsbCallback)) ? new Proxy(iBinder) : (IUsbCallback) _iface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    // Nothing is written to reply, since the proxy sends this code one-way.
                    sensorEvent(data.readString());
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    commandResp(data.readString());
                    return true;
                // This answers a descriptor query without checking a token.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes not handled here go to Binder.onTransact, which returns false for
                    // codes it does not know.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

}
