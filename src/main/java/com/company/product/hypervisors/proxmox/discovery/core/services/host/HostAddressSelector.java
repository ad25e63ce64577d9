package com.company.product.hypervisors.proxmox.discovery.core.services.host;

import com.company.product.libs.proxmox.model.NetWork;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Selects the best address for a Proxmox node when several alternative addresses are available
 * from the nodes 'network/' configuration.
 * <p>
 * The selection is a two step process:
 * <ol>
 * <li>Optionally probe all the candidates to see which ones actually answer;</li>
 * <li>Pick the answering candidate (or, if none answers or no probe is given, any candidate) that
 * shares the most leading octets with the address configured on the discovery item.</li>
 * </ol>
 * The reachability probe is passed in as a predicate.
 */
final class HostAddressSelector {

    /**
     * The maximal amount of octets (out of 4) that can be matched in order to prefer an address.
     * The last octet therefore never adds to the score.
     */
    static final int MAX_MATCHING_OCTETS = 3;

    /**
     * String.split takes a regular expression, so the dot must be escaped; a bare "." would match
     * every character.
     */
    private static final String OCTET_SEPARATOR = "\\.";

    private static final int IP_V4_OCTETS = 4;

    private HostAddressSelector() {
        // utility class
    }

    /**
     * Why the address was chosen. PROBE_SKIPPED and NO_REACHABLE_ADDRESS both mean the pick rests
     * on octet ranking alone.
     */
    enum REASON {
        SINGLE_ADDRESS, REACHABLE, NO_REACHABLE_ADDRESS, PROBE_SKIPPED
    }

    /**
     * The result of address selection.
     */
    static final class Selection {
        private final String address;
        private final REASON reason;
        private final List<String> candidates;

        /**
         * candidates is the full sorted, distinct list, not only the answering addresses. It is
         * stored as passed.
         */
        Selection(String address, REASON reason, List<String> candidates) {
            this.address = address;
            this.reason = reason;
            this.candidates = candidates;
        }

        public String getAddress() {
            return address;
        }

        public REASON getReason() {
            return reason;
        }

        public List<String> getCandidates() {
            return candidates;
        }
    }

    /**
     * Selects the best address from the candidates found in the supplied list of networks.
     *
     * @param networks
     *            the networks returned by the node network api (may be null)
     * @param diHost
     *            the host configured on the discovery item, used as reference for matching similar
     *            addresses
     * @param reachable
     *            a probe used to check whether a candidate address is reachable, null if no probing
     *            should be done
     * @return the selection result, null in case no candidate address could be found in the
     *         supplied networks
     */
    static Selection select(List<NetWork> networks, String diHost, Predicate<String> reachable) {
        List<String> candidates = collectAddresses(networks);
        if (candidates.isEmpty()) {
            return null;
        }
        // A lone address is returned without probing or ranking.
        if (candidates.size() == 1) {
            return new Selection(candidates.get(0), REASON.SINGLE_ADDRESS, candidates);
        }
        if (reachable == null) {
            return new Selection(bestMatch(candidates, diHost), REASON.PROBE_SKIPPED, candidates);
        }
        // probe all the candidates, the best match is then picked among the answering ones
        List<String> answering = new ArrayList<>(candidates.size());
        for (String candidate : candidates) {
            if (reachable.test(candidate)) {
                answering.add(candidate);
            }
        }
        // When nothing answers, all candidates are ranked, so a non-empty candidate list always
        // gives a selection.
        if (answering.isEmpty()) {
            return new Selection(bestMatch(candidates, diHost), REASON.NO_REACHABLE_ADDRESS, candidates);
        }
        return new Selection(bestMatch(answering, diHost), REASON.REACHABLE, candidates);
    }

    private static List<String> collectAddresses(List<NetWork> networks) {
        if (networks == null) {
            return Collections.emptyList();
        }
        List<String> addresses = new ArrayList<>(networks.size());
        for (NetWork network : networks) {
            String address = network == null ? null : network.getAddress();
            if (address != null && !address.isEmpty()) {
                addresses.add(address);
            }
        }

        // sort for a stable order
        Collections.sort(addresses);
        Set<String> distinct = new LinkedHashSet<>(addresses);
        return new ArrayList<>(distinct);
    }

    private static String bestMatch(List<String> candidates, String diHost) {
        String[] diOctets = splitIpV4(diHost);
        String best = null;
        // Starting below zero means the first candidate is always taken, even with score 0, so the
        // result is non-null for a non-empty list.
        int bestScore = -1;
        for (String candidate : candidates) {
            int score = matchingOctets(diOctets, splitIpV4(candidate));
            // A strict comparison keeps the earliest candidate on ties.
            if (score > bestScore) {
                best = candidate;
                bestScore = score;
            }
        }
        return best;
    }

    private static int matchingOctets(String[] first, String[] second) {
        // A non-IPv4 value scores 0 on either side, for example a hostname, a null DI host or an
        // address without exactly four parts. If every candidate scores 0, the first one wins.
        if (first == null || second == null) {
            return 0;
        }
        int matching = 0;
        for (int i = 0; i < IP_V4_OCTETS; i++) {
            if (!first[i].equals(second[i])) {
                break;
            }
            matching++;
        }
        return Math.min(matching, MAX_MATCHING_OCTETS);
    }

    private static String[] splitIpV4(String address) {
        if (address == null) {
            return null;
        }
        String[] octets = address.split(OCTET_SEPARATOR);
        // Only the number of dot-separated parts is checked, not whether they are numeric.
        // Trailing empty parts are dropped by split, so "10.0.0." gives 3 parts and returns null.
        return octets.length == IP_V4_OCTETS ? octets : null;
    }

}
