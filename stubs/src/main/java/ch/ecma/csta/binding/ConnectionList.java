/*
 * Stand-in for ch.ecma.csta.binding.ConnectionList of the Avaya DMCC Java SDK, which no registry serves:
 * a plain Serializable data bean with the SDK's underscore field names.
 */
package ch.ecma.csta.binding;

import ch.ecma.csta.CastorObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class ConnectionList extends CastorObject {
    private static final long serialVersionUID = 1L;
    private final ArrayList<ConnectionListItem> _connectionListItemList = new ArrayList<>();

    /**
     * Items can only be appended here; the SDK list also has set and remove methods.
     */
    public void addConnectionListItem(ConnectionListItem item) {
        _connectionListItemList.add(item);
    }

    public ConnectionListItem getConnectionListItem(int index) {
        return _connectionListItemList.get(index);
    }

    public ConnectionListItem[] getConnectionListItem() {
        return _connectionListItemList.toArray(new ConnectionListItem[0]);
    }

    public int getConnectionListItemCount() {
        return _connectionListItemList.size();
    }

    public Enumeration<ConnectionListItem> enumerateConnectionListItem() {
        return Collections.enumeration(_connectionListItemList);
    }
}
