/*
 * Resolves host names to addresses and sorts or filters those addresses by IP family, using
 * InetAddressUtils pattern checks on each address's textual form. Sorting rearranges the caller's
 * List or array in place, while the filters build new collections and leave their input untouched.
 */
package com.calvodex.eum.util;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class GenericUtils {


    /**
     * Same as the two-argument form with IPv6 addresses placed first.
     */
    public static void sortInetAddressess(Object inetAddrList){
        sortInetAddressess(inetAddrList, true);
    }

    /**
     * inetAddrList must be a List<InetAddress> or an InetAddress[]; any other object fails with
     * ClassCastException. Both sort calls are stable, so order within each family is kept: [v4a,
     * v6a, v4b] with ipv6First becomes [v6a, v4a, v4b], and without it [v4a, v4b, v6a].
     */
    public static void sortInetAddressess(Object inetAddrList, boolean ipv6First) {

        // Ranks IPv4 as 0 and IPv6 as 1, so its natural order puts IPv4 first; reverseOrder flips
        // that when ipv6First is set.
        class IACompartor implements Comparator<InetAddress> {
            @Override
            public int compare(InetAddress o1, InetAddress o2) {
                int o1Ipv6 = 0;
                int o2Ipv6 = 0;
                if (InetAddressUtils.isIPv6Address(o1.getHostAddress())) {
                    o1Ipv6 = 1;
                }
                if (InetAddressUtils.isIPv6Address(o2.getHostAddress())) {
                    o2Ipv6 = 1;
                }
                return (o1Ipv6 == o2Ipv6 ? 0 : (o1Ipv6 < o2Ipv6 ? -1 : 1));
            }
        }

        if(ipv6First) {
            if (inetAddrList instanceof List) {
                Collections.sort((List<InetAddress>) inetAddrList, Collections.reverseOrder(new IACompartor()));
            } else {
                Arrays.sort((InetAddress[]) inetAddrList, Collections.reverseOrder(new IACompartor()));
            }
        }else {
            if (inetAddrList instanceof List) {
                Collections.sort((List<InetAddress>) inetAddrList, new IACompartor());
            }else {
                Arrays.sort((InetAddress[]) inetAddrList, new IACompartor());
            }
        }
    }


    /**
     * Copies into an ArrayList because the list from Arrays.asList is fixed-size, so callers can
     * still add or remove entries.
     */
    public static List<InetAddress> resolveHostReturnAsList(String host) throws UnknownHostException {
        InetAddress[] inetAddresses = resolveHost(host);
        List<InetAddress> inetAddressesList = new ArrayList<>();
        inetAddressesList.addAll(Arrays.asList(inetAddresses));
        return inetAddressesList;
    }


    /**
     * getAllByName throws UnknownHostException when no address can be found for host.
     */
    public static InetAddress[] resolveHost(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }

    /**
     * Returns only IPv6 Addressess.
     *
     * @param inetAddr InetAddress[].
     * @return InetAddress[].
     */
    public static InetAddress[] getOnlyIPv6InetAddressess(InetAddress[] inetAddr) {
        // Keeps matching addresses in their input order; an input with no IPv6 entries yields an
        // empty array rather than null.
        List<InetAddress> inet6List = new ArrayList<>();
        for (InetAddress ia : inetAddr) {
            if (InetAddressUtils.isIPv6Address(ia.getHostAddress())) {
                inet6List.add(ia);
            }
        }

        return inet6List.toArray(new InetAddress[inet6List.size()]);
    }


    /**
     * Returns only IPv6 Addressess.
     *
     * @param inetAddr list of InetAddresses.
     * @return list of InetAddresses.
     */
    public static List<InetAddress> getOnlyIPv6InetAddressess(List<InetAddress> inetAddr) {
        // List form of the filter above; returns a new mutable ArrayList.
        List<InetAddress> inet6List = new ArrayList<>();
        for (InetAddress ia : inetAddr) {
            if (InetAddressUtils.isIPv6Address(ia.getHostAddress())) {
                inet6List.add(ia);
            }
        }

        return inet6List;
    }


    /**
     * Returns only IPv4 Addressess.
     *
     * @param inetAddr InetAddress[].
     * @return InetAddress[].
     */
    public static InetAddress[] getOnlyIPv4InetAddressess(InetAddress[] inetAddr) {
        // Same filtering as the IPv6 array variant, matching dotted IPv4 text instead.
        List<InetAddress> inet4List = new ArrayList<>();
        for (InetAddress ia : inetAddr) {
            if (InetAddressUtils.isIPv4Address(ia.getHostAddress())) {
                inet4List.add(ia);
            }
        }

        return inet4List.toArray(new InetAddress[inet4List.size()]);
    }


    /**
     * Returns only IPv4 Addressess.
     *
     * @param inetAddr list of InetAddresses.
     * @return list of InetAddresses.
     */
    public static List<InetAddress> getOnlyIPv4InetAddressess(List<InetAddress> inetAddr) {
        List<InetAddress> inet4List = new ArrayList<>();
        for (InetAddress ia : inetAddr) {
            if (InetAddressUtils.isIPv4Address(ia.getHostAddress())) {
                inet4List.add(ia);
            }
        }

        return inet4List;
    }
}
