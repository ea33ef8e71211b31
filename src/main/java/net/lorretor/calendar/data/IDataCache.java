/*
 * Lets an object write its state to, and read it back from, a binary stream.
 */
package net.lorretor.calendar.data;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public interface IDataCache {
    public void saveData(DataOutputStream aCache);
    public void loadData(DataInputStream aCache);
}
