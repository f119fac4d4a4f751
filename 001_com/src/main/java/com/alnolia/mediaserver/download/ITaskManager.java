/*
 * Exposes a download task manager over Android Binder IPC, where TaskManagerStub turns incoming
 * transactions into calls on the abstract methods below. Each transaction code is an offset from
 * FIRST_CALL_TRANSACTION. The stub checks the interface token, reads the arguments in a fixed
 * order, calls the method, then writes the no-exception marker and any result. A caller must write
 * its arguments in exactly the order each case reads them, or the values will be misread.
 * TaskManager subclasses the stub and supplies the real behaviour.
 */
package com.alnolia.mediaserver.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITaskManager extends IInterface {
    
    /**
     * Server side of the interface. Subclasses only implement the abstract methods, and onTransact
     * routes each code to one of them.
     */
    public abstract static class TaskManagerStub extends Binder implements ITaskManager {
        
        public TaskManagerStub() {
            // Registers this object under the interface descriptor, so a lookup by that descriptor
            // in the same process gets the object itself instead of a proxy.
            attachInterface(this, "com.alnolia.mediaserver.download.ITaskManager");
        }
        
        @Override
        public IBinder asBinder() {
            return this;
        }
        
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
            // Answers the framework's descriptor query with the same string the other cases check.
            case INTERFACE_TRANSACTION:
                reply.writeString("com.alnolia.mediaserver.download.ITaskManager");
                return true;
            case FIRST_CALL_TRANSACTION:
                // enforceInterface throws SecurityException when the caller's token is a different
                // descriptor, so a mismatched parcel never reaches createTask.
                data.enforceInterface("com.alnolia.mediaserver.download.ITaskManager");
                // Arguments are read in declaration order: urls, durations, name, extra, then the
                // flag as an int where nonzero means true.
                int errCode = createTask(data.createStringArray(), data.createIntArray(), data.readString(),
                        data.readString(), data.readInt()!=0);
                reply.writeNoException();
                reply.writeInt(errCode);
                return true;
            // A TaskInfo reply is a presence int followed by the fields. The int is 1 when a task
            // was found and 0 for none, so the reader must check it before it unparcels.
            case FIRST_CALL_TRANSACTION + 4:
                data.enforceInterface("com.alnolia.mediaserver.download.ITaskManager");
                long taskId = data.readLong();
                TaskInfo info = getTask(taskId);
                reply.writeNoException();
                if (info != null) {
                    reply.writeInt(1);
                    // Flag 1 is PARCELABLE_WRITE_RETURN_VALUE, which marks the object as a return
                    // value. TaskInfo.writeToParcel ignores the flag.
                    info.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            // Same reply layout as getTask, but the lookup uses the task name read as a string.
            case FIRST_CALL_TRANSACTION + 5:
                data.enforceInterface("com.alnolia.mediaserver.download.ITaskManager");
                info = getTaskByName(data.readString());
                reply.writeNoException();
                if (info != null) {
                    reply.writeInt(1);
                    info.writeToParcel(reply, 1);
                } else {
                    reply.writeInt(0);
                }
                return true;
            case FIRST_CALL_TRANSACTION + 1:
                data.enforceInterface("com.alnolia.mediaserver.download.ITaskManager");
                int startErr = startTask(data.readLong());
                reply.writeNoException();
                reply.writeInt(startErr);
                return true;
            // Void methods reply with only the exception marker.
            case FIRST_CALL_TRANSACTION + 2:
                data.enforceInterface("com.alnolia.mediaserver.download.ITaskManager");
                stopTask(data.readLong());
                reply.writeNoException();
                return true;
            // The cases are not in code order. Only the numeric code decides the dispatch, so a
            // code must never be reused when a method is added.
            case FIRST_CALL_TRANSACTION + 11:
                data.enforceInterface("com.alnolia.mediaserver.download.ITaskManager");
                int destroyErr = destroyTasks(data.createLongArray());
                reply.writeNoException();
                reply.writeInt(destroyErr);
                return true;
            case FIRST_CALL_TRANSACTION + 3:
                data.enforceInterface("com.alnolia.mediaserver.download.ITaskManager");
                destroyTask(data.readLong());
                reply.writeNoException();
                return true;
            case FIRST_CALL_TRANSACTION + 6:
                data.enforceInterface("com.alnolia.mediaserver.download.ITaskManager");
                TaskInfo[] infos = getTasks();
                reply.writeNoException();
                // writeTypedArray writes -1 for a null array. Otherwise it writes the length, then
                // a presence int and the fields for each element. A client can therefore get null
                // when the task list could not be loaded.
                reply.writeTypedArray(infos, 1);
                return true;
            case FIRST_CALL_TRANSACTION + 7:
                data.enforceInterface("com.alnolia.mediaserver.download.ITaskManager");
                // Takes an int id, unlike the long task ids used elsewhere.
                float taskFinishPercent = getVodDownloadPercent(data.readInt());
                reply.writeNoException();
                reply.writeFloat(taskFinishPercent);
                return true;
            case FIRST_CALL_TRANSACTION + 8:
                data.enforceInterface("com.alnolia.mediaserver.download.ITaskManager");
                updateLocalPort(data.readInt());
                reply.writeNoException();
                return true;
            case FIRST_CALL_TRANSACTION + 9:
                data.enforceInterface("com.alnolia.mediaserver.download.ITaskManager");
                int startTasksErr = startTasks(data.createLongArray());
                reply.writeNoException();
                reply.writeInt(startTasksErr);
                return true;
            case FIRST_CALL_TRANSACTION + 10:
                data.enforceInterface("com.alnolia.mediaserver.download.ITaskManager");
                int stopTasksErr = stopTasks(data.createLongArray());
                reply.writeNoException();
                reply.writeInt(stopTasksErr);
                return true;
            case FIRST_CALL_TRANSACTION + 12:
                data.enforceInterface("com.alnolia.mediaserver.download.ITaskManager");
                clearTasks();
                reply.writeNoException();
                return true;
            }
            // Any other code goes to Binder, which handles the framework's built-in transactions
            // and returns false for the rest.
            return super.onTransact(code, data, reply, flags);
        }
        
    }
    
    /**
     * Returns an error code, and TaskManager uses 0 for success. Entry i of durations belongs to
     * urls[i].
     */
    int createTask(String[] urls, int[] durations, String name, String extra, boolean autoStart) throws RemoteException;

    TaskInfo getTask(long taskId) throws RemoteException;
    TaskInfo getTaskByName(String taskName) throws RemoteException;
    TaskInfo[] getTasks() throws RemoteException;
    
    void destroyTask(long taskId) throws RemoteException;
    int destroyTasks(long[] taskIds) throws RemoteException;
    
    int startTask(long taskId) throws RemoteException;
    int startTasks(long[] taskIds) throws RemoteException;
    
    void stopTask(long taskId) throws RemoteException;
    int stopTasks(long[] taskIds) throws RemoteException;
    
    /**
     * remove all cached tasks, just tell the task manager I've done something to your native manager! 
     */
    void clearTasks() throws RemoteException;
    
    /**
     * The id here is an int, while every other task call takes a long.
     */
    float getVodDownloadPercent(int localId) throws RemoteException;
    
    void updateLocalPort(int newPort) throws RemoteException;
    
}
