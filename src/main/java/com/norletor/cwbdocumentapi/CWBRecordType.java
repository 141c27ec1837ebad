/*
 * Names the three record format versions, each carrying its integer number.
 */
package com.norletor.cwbdocumentapi;

public enum CWBRecordType {

    CWBRecordTypeV1(1),
    CWBRecordTypeV2(2),
    CWBRecordTypeV3(3);

    private int version;

    CWBRecordType(int value) {
        this.version = value;
    }

    public int getVersion() {
        return version;
    }

    public static CWBRecordType fromVersion(int version) {

        if (version > CWBRecordTypeV3.version || version < CWBRecordTypeV1.version) {
            throw new IllegalArgumentException("Invalid cwb record version");
        }
        // Relies on the constants being declared in version order: version 2 gives values()[1],
        // CWBRecordTypeV2.
        return values()[version - 1];
    }
}
