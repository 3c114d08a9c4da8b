/*
 * Reloads the host-id table by requesting "GetHostids" and passing the returned Hostid array to
 * updateModel as the new rows.
 */
package com.pelvavel;

/**
 * JTable to show hostids
 *
 */
public class JHostidsTable extends JTableExt {

    @Override
    public void updateTable() {
        JSONRequest.get(new JSONRequester<Hostid[]>() {

            @Override
            public void processResult(Hostid[] result) {
                updateModel(Hostid.class, result);
            }
        }, Hostid[].class, "GetHostids");
    }
}
