/*
 * Receives sign-in callback transactions over Android Binder, under the descriptor registered in
 * the constructor. For app-defined codes, onTransact first checks the caller's interface token.
 * Each case then passes the incoming Parcel and a CREATOR to zac.zaa to read the call's arguments.
 * Only code 8 acts on what it reads: it wraps the value in a zacr and posts it to target.zac.
 * Every handled call replies with only the no-exception header.
 */
package com.google.android.gms.internal.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.zacr;
import com.google.android.gms.common.api.internal.zact;
import com.google.android.gms.signin.internal.zag;
import com.google.android.gms.signin.internal.zak;

public class zab extends Binder implements IInterface {
    public zab() {
        // attachInterface ties this descriptor to the object, so getInterfaceDescriptor later
        // returns the same string for enforceInterface to check against.
        attachInterface(this, "com.google.android.gms.signin.internal.ISignInCallbacks");
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    @Override
    public final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        // Codes above 16777215 (Binder's LAST_CALL_TRANSACTION) are system transactions, such as
        // the interface query, so Binder's own handler gets them first; any it does not claim fall
        // into the switch and return false at default.
        if (code > 16777215) {
            if (super.onTransact(code, data, reply, flags)) {
                return true;
            }
        } else {
            // Throws SecurityException when the caller did not write this descriptor as the
            // parcel's interface token.
            data.enforceInterface(getInterfaceDescriptor());
        }
        // The cast runs before the switch for every code, so the runtime object must be a zad
        // subtype or every transaction fails with ClassCastException.
        com.google.android.gms.signin.internal.zad callbacks = (com.google.android.gms.signin.internal.zad) this;
        switch (code) {
            case 3: {
                ConnectionResult connectionResult = zac.zaa(data, ConnectionResult.CREATOR);
                com.google.android.gms.signin.internal.zaa resultData = zac.zaa(data,
                        com.google.android.gms.signin.internal.zaa.CREATOR);
                break;
            }
            case 4: {
                Status status = zac.zaa(data, Status.CREATOR);
                break;
            }
            case 6: {
                Status status = zac.zaa(data, Status.CREATOR);
                break;
            }
            case 7: {
                Status status = zac.zaa(data, Status.CREATOR);
                GoogleSignInAccount googleSignInAccount = zac.zaa(data, GoogleSignInAccount.CREATOR);
                break;
            }
            case 8: {
                zak response = zac.zaa(data, zak.CREATOR);
                // Code 8 also needs the object to be a zact, and the response is not handled here:
                // it is wrapped in a zacr and handed to post on target.zac.
                zact target = (zact) callbacks;
                target.zac.post(new zacr(target, response));
                break;
            }
            case 9: {
                zag responseData = zac.zaa(data, zag.CREATOR);
                break;
            }
            default:
                return false;
        }
        // Writing the no-exception header lets a caller that reads the reply treat the call as
        // successful.
        reply.writeNoException();
        return true;
    }
}
