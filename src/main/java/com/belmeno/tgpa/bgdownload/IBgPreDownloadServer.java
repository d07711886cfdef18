/*
 * Declares the binder interface for a background pre-download service: getting a version,
 * starting, pausing and deleting pre-downloads, asking for file info, and registering one event
 * callback. The nested Stub is the receiving side. It checks each incoming parcel's interface
 * token, unpacks the arguments in the order the sender wrote them, and dispatches to the abstract
 * methods a concrete service implements. A callback arrives as a binder and is turned into an
 * IPreDownloadCallback, so the service can push events back through it.
 */
package com.belmeno.tgpa.bgdownload;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The transaction codes that reach these methods are fixed in Stub.onTransact, not by the order of
 * the declarations here.
 */
public interface IBgPreDownloadServer extends IInterface {

    int getVersion();

    void startPreDownload(String config);

    void deletePreDownloadFiles(String[] fileNames);

    void pausePreDownload();

    void getPreDownloadFilesInfo();

    void unregisterCallback();

    void registerCallback(IPreDownloadCallback callback);

    /**
     * Subclasses supply the seven operations, and binder calls reach them only through onTransact.
     */
    public abstract static class Stub extends Binder implements IBgPreDownloadServer {

        public Stub() {
            // Registers this object under the descriptor, so a same-process queryLocalInterface
            // with that string returns the object itself.
            this.attachInterface(this, "com.belmeno.tgpa.bgdownload.IBgPreDownloadServer");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Codes do not follow declaration order: 3 is pausePreDownload and 4 is
            // deletePreDownloadFiles. Renumbering breaks existing callers.
            switch (code) {
                case 1: {
                    // enforceInterface throws SecurityException when the caller's token differs
                    // from this descriptor, so a parcel for another interface never reaches the
                    // implementation.
                    data.enforceInterface("com.belmeno.tgpa.bgdownload.IBgPreDownloadServer");
                    int version = this.getVersion();
                    reply.writeNoException();
                    // The caller must read the exception header first and then the int, matching
                    // this order.
                    reply.writeInt(version);
                    return true;
                }
                case 2: {
                    data.enforceInterface("com.belmeno.tgpa.bgdownload.IBgPreDownloadServer");
                    // The sender must have written exactly one string after the token; for
                    // example, a start request is parceled as the token followed by the config
                    // string.
                    String config = data.readString();
                    this.startPreDownload(config);
                    return true;
                }
                case 3: {
                    data.enforceInterface("com.belmeno.tgpa.bgdownload.IBgPreDownloadServer");
                    this.pausePreDownload();
                    return true;
                }
                case 4: {
                    data.enforceInterface("com.belmeno.tgpa.bgdownload.IBgPreDownloadServer");
                    // createStringArray returns null when the sender wrote a null array, so
                    // deletePreDownloadFiles can receive null as well as an empty array.
                    String[] fileNames = data.createStringArray();
                    this.deletePreDownloadFiles(fileNames);
                    return true;
                }
                case 5: {
                    data.enforceInterface("com.belmeno.tgpa.bgdownload.IBgPreDownloadServer");
                    this.getPreDownloadFilesInfo();
                    return true;
                }
                case 6: {
                    data.enforceInterface("com.belmeno.tgpa.bgdownload.IBgPreDownloadServer");
                    // A binder from the same process resolves to the callback object itself, and
                    // one from elsewhere is wrapped in a Proxy. A null binder becomes a null
                    // callback that is passed to registerCallback unchanged.
                    IPreDownloadCallback callback = IPreDownloadCallback.Stub.asInterface(data.readStrongBinder());
                    this.registerCallback(callback);
                    reply.writeNoException();
                    return true;
                }
                case 7: {
                    data.enforceInterface("com.belmeno.tgpa.bgdownload.IBgPreDownloadServer");
                    this.unregisterCallback();
                    reply.writeNoException();
                    return true;
                }
                // Answers the framework's descriptor query without a token check, because that
                // query carries no token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.belmeno.tgpa.bgdownload.IBgPreDownloadServer");
                    return true;
                }
            }
            // Codes not handled above go to Binder.onTransact, which deals with the framework's
            // built-in codes and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }
    }
}
