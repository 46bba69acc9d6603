/*
 * Chain step that stamps every NetworkRecord in the ProbeRequest with the first DNS server found,
 * the request's client IP and the current network type, then passes the request on unchanged. DNS
 * servers come first from the net.dns1 to net.dns4 system properties, read through reflection. On
 * Android 6.0 and later it falls back to the active network's LinkProperties when that yields
 * nothing.
 */
package com.transsion.monitor.network.probe;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Build;
import android.text.TextUtils;

import com.transsion.core.CoreUtil;
import com.transsion.core.utils.NetUtil;
import com.transsion.monitor.chain.Chain;
import com.transsion.monitor.chain.Interceptor;
import com.transsion.monitor.chain.MonitorResponse;
import com.transsion.monitor.network.model.NetworkRecord;
import com.transsion.monitor.network.model.ProbeRequest;
import com.transsion.monitor.util.CollectionUtils;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

public class DnsServerProbe implements Interceptor {
    @Override
    public MonitorResponse intercept(Chain chain) {
        ProbeRequest request = (ProbeRequest) chain.getRequest();
        List<NetworkRecord> modelList = request.getModels();
        // An empty model list skips every lookup, but the request still proceeds.
        if (CollectionUtils.isNotEmpty(modelList)) {
            String[] dns = null;
            String clientIp;
            InetAddress[] addresses = null;
            try {
                //先通过反射读取系统属性中的DNS，读取不到时在Android6.0及以上使用官方接口获取
                Class<?> systemProperties = Class.forName("android.os.SystemProperties");
                Method method = systemProperties.getMethod("get", String.class);
                ArrayList<InetAddress> addressList = new ArrayList<>(5);
                String[] netKeys = new String[]{"net.dns1", "net.dns2", "net.dns3", "net.dns4"};

                for (String netKey : netKeys) {
                    String value = (String) method.invoke(null, netKey);
                    if (value != null && value.length() != 0) {
                        InetAddress address = InetAddress.getByName(value);
                        if (address != null) {
                            String ip = address.getHostAddress();
                            if (ip != null && ip.length() != 0 && !addressList.contains(address)) {
                                addressList.add(address);
                            }
                        }
                    }
                }
                // An empty list leaves addresses null, so finding nothing takes the same fallback
                // path as an exception thrown by the reflection.
                if (addressList.size() > 0) {
                    addresses = addressList.toArray(new InetAddress[addressList.size()]);
                }

            } catch (Exception e) {
            }

            if (addresses == null) {
                //低于Android6直接返回空dns
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    dns = null;
                } else {
                    // On Android 6.0 and later the fallback copies every server from the active
                    // link, in order.
                    ConnectivityManager connectivityManager = (ConnectivityManager) CoreUtil.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                    Network activeNetwork = connectivityManager.getActiveNetwork();
                    LinkProperties lp = connectivityManager.getLinkProperties(activeNetwork);
                    if (lp != null) {
                        List<InetAddress> list = lp.getDnsServers();
                        if (CollectionUtils.isNotEmpty(list)) {
                            dns = new String[list.size()];
                            for (int i = 0, size = list.size(); i < size; i++) {
                                InetAddress address = list.get(i);
                                dns[i] = address.getHostAddress();
                            }
                        }
                    }
                }
            } else {
                //转成String数组
                dns = new String[addresses.length];
                for (int i = 0; i < dns.length; i++) {
                    dns[i] = addresses[i].toString();
                    if (dns[i].indexOf('/') == 0) {
                        dns[i] = dns[i].substring(1);
                    }
                }
            }

            String currentDns = null;
            if (dns != null && dns.length > 0) {
                // Only the first server is recorded. When no server is found currentDns stays
                // null.
                currentDns = dns[0];
            }

            clientIp = request.getClientIp();

            int networkType = NetUtil.getNetworkType();

            for (NetworkRecord model : modelList) {
                // An empty DNS or client IP leaves the record's existing value in place, but the
                // network type is overwritten on every record.
                if (!TextUtils.isEmpty(currentDns)) {
                    model.setDns(currentDns);
                }
                if (!TextUtils.isEmpty(clientIp)) {
                    model.setClientIp(clientIp);
                }

                model.setNetwork(networkType);
            }
        }

        return chain.proceed(request);
    }
}
