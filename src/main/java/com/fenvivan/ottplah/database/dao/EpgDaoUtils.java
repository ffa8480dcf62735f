package com.fenvivan.ottplah.database.dao;

public final class EpgDaoUtils {
    public static boolean isEmpty(EpgSourceDao dao) {
        // The DAO counts as empty when fetching its first source returns null.
        return dao.getFirst() == null;
    }
}
