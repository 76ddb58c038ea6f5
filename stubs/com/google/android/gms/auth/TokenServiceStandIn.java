// Stand-in for Google sign-in on the device: Play services' token service
// (com.google.android.gms/.auth.GetToken), which GoogleAuthUtil.getToken of the served
// play-services-base 8.4.0 binds to (its IAuthManagerService, call 5: a token for an account and scope). It issues an OAuth token for each
// Google account (type com.google) that the device's AccountManager holds, the same token again
// for the same account and scope, and answers "BadAuthentication" for any other account. The host
// answers the bind with it, e.g. under Robolectric
//   shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
//       new Intent().setComponent(COMPONENT), COMPONENT, new TokenServiceStandIn(application));
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.HashMap;
import java.util.Map;

public class TokenServiceStandIn extends Binder {

	public static final ComponentName COMPONENT = new ComponentName("com.google.android.gms", "com.google.android.gms.auth.GetToken");
	private static final String DESCRIPTOR = "com.google.android.auth.IAuthManagerService";
	private static final int GET_TOKEN = 5;

	private final Context mContext;
	private final Map<String, String> mTokens = new HashMap<String, String>();

	public TokenServiceStandIn(Context context) {
		mContext = context;
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		if (code != GET_TOKEN) {
			return super.onTransact(code, data, reply, flags);
		}
		data.enforceInterface(DESCRIPTOR);
		Account account = data.readInt() != 0 ? Account.CREATOR.createFromParcel(data) : null;
		String scope = data.readString();
		reply.writeNoException();
		reply.writeInt(1);
		token(account, scope).writeToParcel(reply, 0);
		return true;
	}

	/** A token for the account and scope ("oauth2:<scopes>"), or an error. */
	private synchronized Bundle token(Account account, String scope) {
		Bundle result = new Bundle();
		for (Account known : AccountManager.get(mContext).getAccountsByType(GoogleAuthUtil.GOOGLE_ACCOUNT_TYPE)) {
			if (account != null && known.name.equals(account.name)) {
				String key = account.name + " " + scope;
				if (!mTokens.containsKey(key)) {
					mTokens.put(key, "ya29.standin-" + (mTokens.size() + 1));
				}
				Bundle details = new Bundle();
				details.putParcelable("TokenData", new TokenData(1, mTokens.get(key), null, false, false, null));
				result.putBundle("tokenDetails", details);
				return result;
			}
		}
		result.putString("Error", "BadAuthentication");
		return result;
	}
}
