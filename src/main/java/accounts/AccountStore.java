package accounts;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the accounts stored on the device through AccountManager.
 */
public class AccountStore {

    /**
     * Returns every account AccountManager lists for this app. Without the GET_ACCOUNTS permission
     * the list is empty, so callers can test isEmpty() without checking the permission first.
     */
    public static List<Account> getAccounts(Context context) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS)
                != PackageManager.PERMISSION_GRANTED) {
            return new ArrayList<Account>();
        }
        return Arrays.asList(AccountManager.get(context).getAccounts());
    }
}
