/*
 * Orders queued state-database change commands so that snapshot commands come before all others,
 * then by ascending id. For example, a snapshot with id 9 sorts ahead of a non-snapshot with id 2.
 */
package com.evbenex.tcc.phonesystem.stateDb;

import com.evbenex.tcc.phonesystem.stateDb.dbChangeCommand.DbChangeCommand;

import java.util.Comparator;

public class DbCommandComparator implements Comparator<DbChangeCommand<?>> {

    @Override
    public int compare(DbChangeCommand<?> command1, DbChangeCommand<?> command2) {
        if (command1.isDbSnapshot() && command2.isDbSnapshot() == false) {
            return -1;
        }

        if (command1.isDbSnapshot() == false && command2.isDbSnapshot()) {
            return 1;
        }

        return Long.compare(command1.getId(), command2.getId());
    }
}
