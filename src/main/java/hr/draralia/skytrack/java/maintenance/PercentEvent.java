/*
 * Event holding an old and a new percentage; getChangedBy returns new minus old, so 60 to 40 gives
 * -20.
 */
package hr.draralia.skytrack.java.maintenance;

import java.util.EventObject;

public class PercentEvent extends EventObject {
protected int iOld_;
protected int iNew_;
public PercentEvent(Object source,int iOld, int iNew) {
super(source);
    this.iOld_=iOld;
    this.iNew_=iNew;
}
public int getOldPercent() {
    return iOld_;
}
public int getPercent() {
    return iNew_;
}
public int getChangedBy() {
    return iNew_-iOld_;
}
}
