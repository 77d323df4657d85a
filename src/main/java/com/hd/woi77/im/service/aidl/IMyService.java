/*
 * Binder IPC contract with one call, login, which passes a user name and password to a service
 * that may run in another process. A caller turns an IBinder into an IMyService with
 * Stub.asInterface. Inside the same process this returns the Stub itself. Otherwise it returns a
 * Proxy that writes both strings into a Parcel and calls transact. On the service side,
 * Stub.onTransact reads them back in the same order and calls the concrete login.
 */
package com.hd.woi77.im.service.aidl;

public interface IMyService extends android.os.IInterface {
	public void login(String username, String password)
			throws android.os.RemoteException;

	public static abstract class Stub extends android.os.Binder implements
			IMyService {
		private static final String DESCRIPTOR = "com.hd.woi77.im.service.aidl.IMyService";

		/**
		 * Transaction code shared by Proxy.login and onTransact; both sides must use the same
		 * value or the call falls through to super.onTransact.
		 */
		static final int TRANSACTION_login = 1;

		public Stub() {
			this.attachInterface(this, DESCRIPTOR);
		}

		public static IMyService asInterface(android.os.IBinder obj) {
			if ((obj == null)) {
				return null;
			}
			// A non-null result means obj is a Stub attached in this process, so calls go to it
			// directly without parceling.
			android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
			if (((iin != null) && (iin instanceof IMyService))) {
				return ((IMyService) iin);
			}
			return new IMyService.Stub.Proxy(obj);
		}

		@Override
		public android.os.IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, android.os.Parcel data,
				android.os.Parcel reply, int flags)
				throws android.os.RemoteException {
			switch (code) {
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_login: {
				// Checks the token the Proxy wrote with writeInterfaceToken. Reads must follow the
				// write order: username first, then password.
				data.enforceInterface(DESCRIPTOR);
				java.lang.String _arg0;
				_arg0 = data.readString();
				java.lang.String _arg1;
				_arg1 = data.readString();
				this.login(_arg0, _arg1);
				reply.writeNoException();
				return true;
			}
			}
			return super.onTransact(code, data, reply, flags);
		}

		private static class Proxy implements IMyService {
			private android.os.IBinder mRemote;

			Proxy(android.os.IBinder remote) {
				mRemote = remote;
			}

			@Override
			public android.os.IBinder asBinder() {
				return mRemote;
			}

			public String getInterfaceDescriptor() {
				return DESCRIPTOR;
			}

			@Override
			public void login(java.lang.String username,
					java.lang.String password) throws android.os.RemoteException {
				android.os.Parcel _data = android.os.Parcel.obtain();
				android.os.Parcel _reply = android.os.Parcel.obtain();
				try {
					_data.writeInterfaceToken(DESCRIPTOR);
					_data.writeString(username);
					_data.writeString(password);
					mRemote.transact(Stub.TRANSACTION_login, _data, _reply, 0);
					// Rethrows an exception the service side reported; when writeNoException was
					// written, it returns normally.
					_reply.readException();
				} finally {
					_reply.recycle();
					_data.recycle();
				}
			}

		}
	}
}
