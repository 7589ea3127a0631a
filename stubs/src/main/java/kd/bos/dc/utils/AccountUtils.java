package kd.bos.dc.utils;

import kd.bos.dc.api.model.Account;
import kd.bos.util.SystemProperties;

/**
 * Stand-in for the data center's account lookup: the tenant of account X is the setting
 * dc.account.X.tenantId, "default" when unset.
 */
public class AccountUtils {

    private AccountUtils() {
    }

    public static Account getAccountById(String accountId) {
        return new Account(accountId, SystemProperties.getWithEnv("dc.account." + accountId + ".tenantId", "default"));
    }
}
