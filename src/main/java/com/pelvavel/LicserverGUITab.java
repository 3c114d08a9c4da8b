/*
 * A tab that observes scheduler ticks and reloads its data on Refresh.
 */
package com.pelvavel;

import java.util.Observer;

public interface LicserverGUITab extends Observer {

    public void Refresh();
}
