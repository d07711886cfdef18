/*
 * Defines the one-method binder interface through which a pre-download service sends events back
 * to its client, with each event as an id string plus a JSON parameter string. Proxy marshals
 * onEvent into transaction code 1 as token, eventId, paramsJson, and sends it synchronously.
 * Stub.onTransact unpacks the strings in that same order and calls the local implementation.
 * asInterface chooses between the two: it returns the local object when the binder lives in this
 * process, and a Proxy otherwise.
 */
package com.belmeno.tgpa.bgdownload;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IPreDownloadCallback extends IInterface {
    /**
     * RemoteException can be thrown by the Proxy when the remote process dies or the remote
     * implementation fails.
     */
    void onEvent(String eventId, String paramsJson) throws RemoteException;

    abstract class Stub extends Binder implements IPreDownloadCallback {

        public Stub() {
            // Registers this object under the descriptor, so asInterface in the same process
            // returns it directly instead of a proxy.
            this.attachInterface(this, "com.belmeno.tgpa.bgdownload.IPreDownloadCallback");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1: {
                    // Code 1 is onEvent, as the Proxy writes it.
                    data.enforceInterface("com.belmeno.tgpa.bgdownload.IPreDownloadCallback");
                    // The reads must stay in the same order as Proxy.onEvent's writes, or the
                    // event id and parameters swap.
                    String eventId = data.readString();
                    String paramsJson = data.readString();
                    this.onEvent(eventId, paramsJson);
                    reply.writeNoException();
                    return true;
                }
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.belmeno.tgpa.bgdownload.IPreDownloadCallback");
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Returns null for a null binder, so callers must handle a missing callback.
         */
        public static IPreDownloadCallback asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface iinterface = iBinder.queryLocalInterface("com.belmeno.tgpa.bgdownload.IPreDownloadCallback");
            // queryLocalInterface returns non-null only for a binder in this process registered
            // under this descriptor, as the Stub constructor does.
            if (iinterface != null && iinterface instanceof IPreDownloadCallback) {
                return (IPreDownloadCallback) iinterface;
            }
            return new Proxy(iBinder);
        }

        /**
         * Holds only the remote binder, and each onEvent builds and discards fresh parcels, so a
         * Proxy has no other state.
         */
        private static class Proxy implements IPreDownloadCallback {

            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onEvent(String eventId, String paramsJson) throws RemoteException {
                // Both parcels come from a pool and are returned in the finally block even if
                // transact throws, keeping the pool from leaking.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.belmeno.tgpa.bgdownload.IPreDownloadCallback");
                    _data.writeString(eventId);
                    _data.writeString(paramsJson);
                    // Flag 0 makes the call synchronous, so this thread blocks until the remote
                    // onTransact has returned and written the reply.
                    remote.transact(1, _data, _reply, 0);
                    // Rethrows on this side any exception the remote side recorded in the reply.
                    // When the remote side called writeNoException it returns normally.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
