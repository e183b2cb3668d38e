/*
 * Event reporting an area change, with the new Area, a flag saying whether it is new, and a type
 * code from the three constants below.
 */
package com.taltavik.tastykhana.callbacks.addressHandler;

import com.taltavik.tastykhana.data.models.Area;

public class AreaChangedEvent extends AddressHandlerEvent {

    /**
     * Area kind codes for the type field; the constructor does not check that the value passed is
     * one of them.
     */
    public final static int TYPE_DISTRICT = 1;
    public final static int TYPE_SUB_AREA = 2;
    public final static int TYPE_POLYGON_AREA = 3;

    public final Area newArea;
    public final boolean isNewArea;
    public final int type;

    public AreaChangedEvent(Area area, boolean isNewArea, int type, long currentInstanceCount) {
        super(currentInstanceCount);
        this.newArea = area;
        this.isNewArea = isNewArea;
        this.type = type;
    }

}
