package com.fenvivan.ottplah.database.dao;

public final class ChannelDaoUtils {
    public static boolean isEmpty(ChannelDao dao) {
        // As with EpgDaoUtils.isEmpty, the answer is true when there is no first channel.
        return dao.findFirstChannel() == null;
    }
}
