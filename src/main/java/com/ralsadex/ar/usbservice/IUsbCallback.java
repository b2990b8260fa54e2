package com.ralsadex.ar.usbservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Callback interface the service calls into. The transaction codes in Proxy and Stub must agree on
 * both ends: 1 is sensorEvent and 2 is commandResp.
 */
public interface IUsbCallback extends IInterface {
    void commandResp(String result) throws RemoteException;

    void sensorEvent(String event) throws RemoteException;

    public static abstract class Stub extends Binder implements IUsbCallback {

        private static class Proxy implements IUsbCallback {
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
                    _data.writeInterfaceToken(Stub.ConstantString);
                    _data.writeString(result);
                    // Flag 1 makes this a one-way call. There is no reply parcel, the caller does
                    // not wait, and remote exceptions are not returned.
                    this.remoteBinder.transact(2, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return Stub.ConstantString;
            }

            public void sensorEvent(String event) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.ConstantString);
                    _data.writeString(event);
                    this.remoteBinder.transact(1, _data, null, 1);
                } finally {
                    _data.recycle();
                }
            }
        }

        /**
         * The Proxy writes this descriptor as the interface token and enforceInterface checks it,
         * so both ends must use the same string.
         */
        private static final String ConstantString = "com.ralsadex.ar.usbservice.IUsbCallback";

        public Stub() {
            attachInterface(this, ConstantString);
        }

        public static IUsbCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            // A Stub in this process is returned directly. Any other binder is wrapped in a Proxy
            // that marshals calls.
            IInterface _iface = iBinder.queryLocalInterface(ConstantString);
            return (_iface == null || !(_iface instanceof IUsbCallback)) ? new Proxy(iBinder) : (IUsbCallback) _iface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(ConstantString);
                    sensorEvent(data.readString());
                    return true;
                case 2:
                    data.enforceInterface(ConstantString);
                    commandResp(data.readString());
                    return true;
                // This is IBinder.INTERFACE_TRANSACTION, which answers a descriptor query without
                // checking a token.
                case 1598968902:
                    reply.writeString(ConstantString);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

}
