package com.fenvivan.ottplah.database.dao;

public final class DaoNullCheck {
    public static boolean isEmpty(EpgProgramDao dao) {
        // The DAO counts as empty when fetching its first program returns null.
        return dao.getFirstProgram() == null;
    }
}
