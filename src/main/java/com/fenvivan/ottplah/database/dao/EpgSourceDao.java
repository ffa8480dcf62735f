package com.fenvivan.ottplah.database.dao;

/**
 * The DAO of the epg_sources table; its queries are the ones ChannelDao2 declares.
 */
public interface EpgSourceDao extends ChannelDao2 {
}
