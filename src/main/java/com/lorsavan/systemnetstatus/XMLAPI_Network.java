/*
 * One network cluster, holding its name and its own copy of the list of systems, each carrying its
 * sites.
 */
package com.lorsavan.systemnetstatus;

import java.util.ArrayList;
import java.util.List;

public class XMLAPI_Network {
    public String name;
    public List<XMLAPI.XMLNetworkSystem> listSystems;

    public XMLAPI_Network() {}

    public XMLAPI_Network(String name, List<XMLAPI.XMLNetworkSystem> listSystems) {
        this.name = name;
        this.listSystems = new ArrayList<XMLAPI.XMLNetworkSystem>(listSystems);
    }
}
