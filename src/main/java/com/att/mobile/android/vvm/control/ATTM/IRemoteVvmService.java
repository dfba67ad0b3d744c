package com.att.mobile.android.vvm.control.ATTM;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of this app's RemoteVvmService, which the voicemail app binds to (the Java form
 * of its AIDL: the Stub that the service returns from onBind).
 */
public interface IRemoteVvmService extends IInterface {

	/** Whether this app is ready to take the mailbox over from the voicemail app. */
	boolean isUibReadyToReplaceLegacyVvm() throws RemoteException;

	public static abstract class Stub extends Binder implements IRemoteVvmService {

		private static final String DESCRIPTOR = "com.att.mobile.android.vvm.control.ATTM.IRemoteVvmService";

		static final int TRANSACTION_isUibReadyToReplaceLegacyVvm = IBinder.FIRST_CALL_TRANSACTION + 0;

		public Stub() {
			attachInterface(this, DESCRIPTOR);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;
			case TRANSACTION_isUibReadyToReplaceLegacyVvm:
				data.enforceInterface(DESCRIPTOR);
				boolean ready = isUibReadyToReplaceLegacyVvm();
				reply.writeNoException();
				reply.writeInt(ready ? 1 : 0);
				return true;
			default:
				return super.onTransact(code, data, reply, flags);
			}
		}
	}
}
