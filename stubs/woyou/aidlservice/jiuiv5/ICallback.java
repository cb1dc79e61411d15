/*
 * Stand-in for the built-in printer service's callback contract, which no registry serves.
 * SunmiInner passes it as null on every call; nothing here calls back.
 */
package woyou.aidlservice.jiuiv5;

import android.os.IInterface;

public interface ICallback extends IInterface {
}
