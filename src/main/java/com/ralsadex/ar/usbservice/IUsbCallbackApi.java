/*
 * Lets a client drive the USB service over Binder. sendCommand posts a command string, and
 * registerListener and unRegisterListener hand over an IUsbCallback binder. Proxy packs these
 * calls into parcels with codes 1 to 3, and Stub unpacks them and calls the abstract methods the
 * service implements. Registering and unregistering are synchronous: the caller waits for the
 * reply, and readException rethrows anything the service side reported. sendCommand is one-way and
 * returns nothing to the caller.
 */
package com.ralsadex.ar.usbservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IUsbCallbackApi extends IInterface {
    void registerListener(IUsbCallback listener) throws RemoteException;

    void sendCommand(String cmd) throws RemoteException;

    void unRegisterListener(IUsbCallback listener) throws RemoteException;

    public static abstract class Stub extends Binder implements IUsbCallbackApi {

        private static class Proxy implements IUsbCallbackApi {
            private IBinder remoteBinder;

            Proxy(IBinder binder) {
                this.remoteBinder = binder;
            }

            public IBinder asBinder() {
                return this.remoteBinder;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            public void registerListener(IUsbCallback listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The listener travels as a binder object, not as data. A null listener goes
                    // out as a null binder and arrives as null through asInterface.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    this.remoteBinder.transact(2, _data, _reply, 0);
                    // Consumes the no-exception marker written in case 2, or throws the exception
                    // recorded in the reply.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool even when transact throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            public void sendCommand(String cmd) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeString(cmd);
                    // One-way with FLAG_ONEWAY. This returns before the service handles the
                    // command, and no result or exception comes back on this call.
                    this.remoteBinder.transact(1, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void unRegisterListener(IUsbCallback listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    // Code 3 must match case 3 in onTransact, which routes to unRegisterListener.
                    this.remoteBinder.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * The token in every parcel and the queryLocalInterface key; it must equal what callers
         * write.
         */
        private static final String DESCRIPTOR = "com.ralsadex.ar.usbservice.IUsbCallbackApi";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IUsbCallbackApi asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface _iface = iBinder.queryLocalInterface(DESCRIPTOR);
            // Returns the local Stub within the same process, a new Proxy across processes, and
            // null for a null binder.
            return (_iface == null || !(_iface instanceof IUsbCallbackApi)) ? new Proxy(iBinder) : (IUsbCallbackApi) _iface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1:
                    data.enforceInterface(DESCRIPTOR);
                    sendCommand(data.readString());
                    return true;
                case 2:
                    data.enforceInterface(DESCRIPTOR);
                    // asInterface builds a new Proxy on every call, so a remote listener given
                    // here and later to unRegisterListener arrives as two different objects; only
                    // their asBinder() results can match.
                    registerListener(IUsbCallback.Stub.asInterface(data.readStrongBinder()));
                    // This marker is what the proxy's readException reads back on success.
                    reply.writeNoException();
                    return true;
                case 3:
                    data.enforceInterface(DESCRIPTOR);
                    unRegisterListener(IUsbCallback.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    // Codes not handled here go to Binder.onTransact.
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }

}
