/* Stand-in for RxPermissions (not served): RecordManager only declares a field of this type. */
package com.tbruyelle.rxpermissions2;

public class RxPermissions {
}
