/*
 * Keeps verification totals (accepted, rejected, retried) and a small table of per-id accept
 * counts, and saves them to an XML file under the external cache directory so another component
 * can read the same numbers back. A caller must call restoreStatus first, because it sets the file
 * path and loads any saved values. Until then, writeXml and readXml only log a warning and return.
 * The counters and table also travel through a Parcel, but the file path does not.
 */
package com.ralvatra.optical.testtool.imagesubscription;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.ralvatra.optical.extension.FLog;
import com.ralvatra.optical.extension.imagewriter.Disk;
import com.ralvatra.optical.extension.imagewriter.TaskLog;

import java.io.File;
import java.util.Arrays;

import tools.xml.IXMLNode;
import tools.xml.XMLParser;

/**
 * Statistic class for number of accept and reject
 */
public final class AuthStatistic implements Parcelable {
    /**
     * Holds pairs laid out as [id, count, id, count, ...], with ids at even indexes and counts at
     * the following odd index. A 0 in an id slot marks the slot as free.
     */
    private int[] idTable;
    private int accept = 0;
    private int reject = 0;
    private int retry = 0;
    private String fileBasePath;
    private TaskLog mTaskLog = new TaskLog();

    /**
     * count is the number of id slots, so the array holds twice that many ints. The default of 5
     * gives 10 ints.
     */
    public AuthStatistic(int count) {
        idTable = new int[count * 2];
    }

    /**
     * Reads the fields in the same order writeToParcel writes them. fileBasePath is not parcelled,
     * so a copy made this way needs restoreStatus before it can read or write its file.
     */
    protected AuthStatistic(Parcel in) {
        accept = in.readInt();
        reject = in.readInt();
        retry = in.readInt();
        idTable = in.createIntArray();
    }

    public AuthStatistic() {
        this(5);
    }

    public int getAccept() {
        return accept;
    }

    public void acceptPlusOne() {
        accept++;
    }

    public int getReject() {
        return reject;
    }

    public void rejectPlusOne() {
        reject++;
    }

    /**
     * Called when a retry turns an attempt already counted as a reject into an accept.
     */
    public void rejectMinusOne() {
        reject--;
    }

    public void retryPlusOne() {
        retry++;
    }

    public static final Creator<AuthStatistic> CREATOR = new Creator<AuthStatistic>() {
        @Override
        public AuthStatistic createFromParcel(Parcel in) {
            return new AuthStatistic(in);
        }

        @Override
        public AuthStatistic[] newArray(int size) {
            return new AuthStatistic[size];
        }
    };

    public int[] getIdTable() {
        return idTable;
    }

    /**
     * Looks for the id among the pairs and remembers the first free slot on the way. A match
     * increments its count and ends the scan. If there is no match, the id goes into the first
     * free slot with count 1. If the table is full, the id is dropped. For example, [7,2,0,0] with
     * id 9 becomes [7,2,9,1], and a second 9 then gives [7,2,9,2].
     */
    public void addAndCountId(int reportId) {
        int tmpIndex = -1;
        boolean flag = false;
        int length = idTable.length;
        for (int i = 0; i < length; i += 2) {
            if (idTable[i] == 0 && tmpIndex == -1) {
                tmpIndex = i;
            } else if (idTable[i] == reportId) {
                idTable[i + 1]++;
                flag = true;
                break;
            }
        }
        if (!flag && tmpIndex != -1) {
            idTable[tmpIndex] = reportId;
            idTable[tmpIndex + 1] = 1;
        }
    }

    public void clearIdList() {
        int length = idTable.length;
        for (int i = 0; i < length; i++) {
            idTable[i] = 0;
        }
    }

    /**
     * Persists the zeroed values right away, so the file is reset too, but only if restoreStatus
     * has already set the path.
     */
    public void clearDetails() {
        accept = 0;
        reject = 0;
        retry = 0;
        clearIdList();
        writeXml();
    }

    @Override
    public String toString() {
        return "AuthStatistic{" + "accept=" + accept + ", reject=" + reject + ", retry=" + retry + ", idTable="
                + Arrays.toString(idTable) + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(accept);
        dest.writeInt(reject);
        dest.writeInt(retry);
        dest.writeIntArray(idTable);
    }

    /**
     * Must run before writeXml or readXml, since they need fileBasePath. It also loads any saved
     * counts into this object.
     */
    public void restoreStatus(Context context) {
        File dir = context.getExternalCacheDir();
        FLog.d("Writing files to path: " + dir.getPath());
        fileBasePath = dir.getAbsolutePath() + "/verifications.xml";
        readXml();
    }

    /**
     * Rebuilds the whole document on each call and overwrites the file with a VerifyData node
     * holding the three counters and the table.
     */
    public void writeXml() {
        if (fileBasePath == null) {
            FLog.w("fileBasePath doesn't exist when writeXml");
            return;
        }
        mTaskLog.reset();
        mTaskLog.open("VerifyData");
        mTaskLog.log("accept", accept);
        mTaskLog.log("reject", reject);
        mTaskLog.log("retry", retry);
        mTaskLog.log("idTable", arrayToString(idTable));
        mTaskLog.close();
        Disk.writeExternalTextFile(fileBasePath, mTaskLog.toXml());
    }

    /**
     * Leaves a trailing comma, so [7,2,0,0] becomes "7,2,0,0,". String.split drops the trailing
     * empty entry when the value is read back.
     */
    private String arrayToString(int[] array) {
        StringBuilder tmp = new StringBuilder();
        int length = array.length;
        for (int i = 0; i < length; i++) {
            tmp.append(array[i] + ",");
        }
        return tmp.toString();
    }

    public void readXml() {
        if (fileBasePath == null) {
            FLog.w("fileBasePath doesn't exist when readXml");
            return;
        }
        File xmlFile = new File(fileBasePath);
        if (!xmlFile.exists()) {
            FLog.w("file doesn't exist when readXml");
            return;
        }
        String content = Disk.readTextFile(xmlFile);
        try {
            // Fields assigned before a parse failure keep their new values. The failure is logged
            // and not thrown.
            IXMLNode root = XMLParser.parseString(content);
            accept = root.getValueI("accept");
            reject = root.getValueI("reject");
            retry = root.getValueI("retry");
            String s = root.getValue("idTable");
            stringToArray(s);
        } catch (Exception e) {
            FLog.e("Exception: parse XML failed", e);
        }
    }

    /**
     * Fills idTable in order from index 0. If the stored list is shorter than the table, the
     * remaining entries keep their current values.
     */
    private void stringToArray(String s) {
        int length;
        String[] tmp = s.split(",");
        length = tmp.length;
        for (int i = 0; i < length; i++) {
            idTable[i] = Integer.parseInt(tmp[i]);
        }
    }
}
