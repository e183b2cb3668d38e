package com.taltavik.tastykhana.data.models.vendors;

/**
 * Implemented by models shown in lists that need a stable int id.
 */
public interface ListElement {

    /**
     * @return Id of the Model.
     */
    public int getId();
}
