/*
 * Wraps the list of network interfaces collected for a VM, where each NicInfo pairs a MAC address
 * with a Network and has only a constructor and getters, so its values are fixed at construction.
 */
package com.company.product.hypervisors.nutanix.discovery.core.services.call;

import com.company.product.hypervisors.nutanix.discovery.core.model.Network;
import com.company.product.services.i18n.RenderingUtils;

import java.util.List;

public class CollectNicsResponse {
    private List<NicInfo> nicList;

    public CollectNicsResponse(List<NicInfo> nicList) {
        this.nicList = nicList;
    }

    public List<NicInfo> getNicList() {
        return nicList;
    }

    public static class NicInfo {
        private String mac;
        private Network network;

        public NicInfo(String mac, Network network) {
            this.mac = mac;
            this.network = network;
        }

        public String getMac() {
            return mac;
        }

        public Network getNetwork() {
            return network;
        }

        /**
         * The MAC goes through RenderingUtils before it is printed, while the network is printed
         * with its own toString.
         */
        @Override
        public String toString() {
            return "NicInfo{\n" +
                    "mac='" + RenderingUtils.obfuscate(mac) + '\'' + ",\n" +
                    " network=" + network + "}";
        }
    }

    @Override
    public String toString() {
        return "CollectNicsResponse{\n" +
                "nicList=" + nicList + "}";
    }
}
