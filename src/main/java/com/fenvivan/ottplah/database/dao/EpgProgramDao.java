/*
 * Declares the storage operations for EPG programs: bulk insert, lookups by channel list and time,
 * per-channel listing, counts, an emptiness check, and deletes by start or end time, which
 * EpgProgramDaoImpl implements over SQLite.
 */
package com.fenvivan.ottplah.database.dao;

import com.fenvivan.ottplah.epg.EpgProgram;

import java.util.List;

public interface EpgProgramDao {

    void insertAll(List<EpgProgram> programs);

    List<EpgProgram> getCurrentPrograms(List<Long> channelIds, Long now);

    List<EpgProgram> getEndedPrograms(List<Long> channelIds, Long lastAccess);

    void deleteStartedAfter(Long lastAccess, List<Long> channelIds);

    List<EpgProgram> getProgramsForChannel(long channelId);

    long countEndedBefore(Long timestamp);

    long count();

    EpgProgram getFirstProgram();

    boolean isEmpty();

    // Deletes at most 999 programs per call
    int deleteEndedBefore(Long before);
}
