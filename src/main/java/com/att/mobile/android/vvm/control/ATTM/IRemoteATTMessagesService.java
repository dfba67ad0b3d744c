package com.att.mobile.android.vvm.control.ATTM;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the voicemail app's RemoteATTMessagesService, which this app binds to (the
 * Java form of its AIDL: Stub.asInterface gives the proxy that makes the calls).
 */
public interface IRemoteATTMessagesService extends IInterface {

	/** Whether the installed voicemail app can leave its mailbox to this app. */
	boolean isLegacyVVMUibCompatible() throws RemoteException;

	/** The voicemail app's mailbox credentials, encrypted. */
	String getVVMConnectivityCredentials() throws RemoteException;

	public static abstract class Stub extends Binder implements IRemoteATTMessagesService {

		private static final String DESCRIPTOR = "com.att.mobile.android.vvm.control.ATTM.IRemoteATTMessagesService";

		static final int TRANSACTION_isLegacyVVMUibCompatible = IBinder.FIRST_CALL_TRANSACTION + 0;
		static final int TRANSACTION_getVVMConnectivityCredentials = IBinder.FIRST_CALL_TRANSACTION + 1;

		/** The interface of a binder: the local object when in this process, else a proxy for it. */
		public static IRemoteATTMessagesService asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}
			IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (iin instanceof IRemoteATTMessagesService) {
				return (IRemoteATTMessagesService) iin;
			}
			return new Proxy(obj);
		}

		private static class Proxy implements IRemoteATTMessagesService {

			private final IBinder mRemote;

			Proxy(IBinder remote) {
				mRemote = remote;
			}

			@Override
			public IBinder asBinder() {
				return mRemote;
			}

			@Override
			public boolean isLegacyVVMUibCompatible() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_isLegacyVVMUibCompatible, data, reply, 0);
					reply.readException();
					return reply.readInt() != 0;
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public String getVVMConnectivityCredentials() throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					mRemote.transact(TRANSACTION_getVVMConnectivityCredentials, data, reply, 0);
					reply.readException();
					return reply.readString();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}
		}
	}
}
