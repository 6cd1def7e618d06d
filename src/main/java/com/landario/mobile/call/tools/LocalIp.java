/*
 * Collects the device's local IPv4 addresses that belong neither to Wi-Fi nor to IMS/MMS mobile
 * connections. getMobileAddress first calls saveImsPdnLocalIp to rebuild the shared static list of
 * IMS/MMS addresses. On API 23 and later that list is read from connected networks' link
 * properties; before that, a reflective lookup by network type is used. It then walks every
 * network interface and drops loopback, listed, Wi-Fi and IPv6 addresses. Instances come from a
 * lazily created singleton, but the address list is static and shared.
 */
package com.landario.mobile.call.tools;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.landario.smartone.Log;

import java.lang.reflect.Method;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Pattern;

public class LocalIp
{
	/**
	 * Holds uppercased IMS/MMS addresses and is rebuilt by each saveImsPdnLocalIp call.
	 */
	private static Vector<String> _imsPdnLocalIpList = new Vector<String>();

	private static final Pattern IPV4_PATTERN = Pattern
			.compile("^(" + "25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\." + "(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$");

	public static boolean isIPv4Address(String ip) {
		return IPV4_PATTERN.matcher(ip).matches();
	}

	private static LocalIp _this 					= null;

	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized LocalIp getSingleton()
    {
		if(_this == null){
			_this = new LocalIp();
		}
		return _this;
	}

	public String getWifiAddress(Context context){
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		String ip = Formatter.formatIpAddress(ipAddress);
		return ip;
	}

	/**
	 * If enumeration throws, the addresses gathered before the exception are returned.
	 */
	public ArrayList<String> getMobileAddress ( Context context )
	{
		ArrayList<String> address = new ArrayList<>();

		// Must run first so the exclusion list reflects current IMS/MMS connections rather than
		// those of the previous call.
		saveImsPdnLocalIp(context);

		try
		{
			for (Iterator<NetworkInterface> niIt = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator(); niIt.hasNext(); ) {
				NetworkInterface i = niIt.next();
				for (Iterator<InetAddress> ipIt = Collections.list(i.getInetAddresses()).iterator(); ipIt.hasNext(); ) {
					InetAddress ia = ipIt.next();
					if (ia.isLoopbackAddress()) {
						continue;
					}

					String sAddr = ia.getHostAddress ( );
					// Uppercasing matches the form stored in _imsPdnLocalIpList, where IPv6 hex
					// digits were uppercased.
					sAddr = sAddr.toUpperCase();

					if ( _imsPdnLocalIpList.contains(sAddr) )
					{
						continue;
					}

					// The Wi-Fi address is read again for every candidate address.
					if ( getWifiAddress(context).equals(sAddr) )
					{
						continue;
					}

					if ( ia instanceof Inet6Address )
						continue;

					if ( ia.getHostAddress().indexOf(':') > 0 )
						continue;

					Log.i("sAddr=" + sAddr);

					{
						address.add (sAddr);
					}
				}
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		return address;
	}

	/**
	 * True when the type name contains "ims" or "mms" (case-sensitive), the type is 11 or
	 * TYPE_MOBILE_MMS, or the extra info contains "ims" in any case; null info, a null type name
	 * or an exception gives false.
	 */
	private boolean isImsOrMms(NetworkInfo ainfo) {
		if (ainfo == null)
			return false;
		if (ainfo.getTypeName() == null)
			return false;
		try {
			// 11 is the hidden ConnectivityManager.TYPE_MOBILE_IMS
			return (ainfo.getTypeName().contains("ims") || ainfo.getType() == 11 || (ainfo.getExtraInfo() != null && ainfo.getExtraInfo().toLowerCase().contains("ims"))
					|| ainfo.getTypeName().contains("mms") || ainfo.getType() == ConnectivityManager.TYPE_MOBILE_MMS);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	private String formatIpAddresses ( LinkProperties prop )
	{
		if (prop == null) return null;
		Iterator<LinkAddress> iter = prop.getLinkAddresses().iterator();

		if ( !iter.hasNext() )
			return null;

		String addresses = "";
		while ( iter.hasNext() ) {
			addresses += ((LinkAddress)iter.next()).getAddress().getHostAddress();
			if ( iter.hasNext() )
				addresses += ", ";
		}

		return addresses;
	}

	private void saveImsPdnLocalIp (Context context) {
		ConnectivityManager connManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		// Clearing first drops addresses of networks that have since disconnected.
		_imsPdnLocalIpList.clear();

		NetworkInfo[] nis = null;
		done:{
			// Every connected IMS/MMS network contributes all its link addresses; the labeled
			// break then skips the legacy path.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
				Network[] networks = connManager.getAllNetworks();
				//to save the names of each addressess
				for (Network network : networks) {
					NetworkInfo ni = connManager.getNetworkInfo(network);
					if (ni == null || !isImsOrMms(ni))
						continue;

					if (ni.getState().equals(NetworkInfo.State.CONNECTED)) {
						LinkProperties prop = connManager.getLinkProperties(network);
						String line = formatIpAddresses(prop);
						if (line != null) {
							for (String addr : line.split(", ")) {
								addr = addr.toUpperCase();
								// Skips duplicates, as when two networks report the same address.
								if (_imsPdnLocalIpList.contains(addr) == false) {
									_imsPdnLocalIpList.add(addr);
								}
							}
						}

					}
				}

				break done;
			}

			// Here each connected IMS/MMS network contributes at most one address, looked up by
			// its type; a failed lookup yields "", which is stored like an address.
			nis = connManager.getAllNetworkInfo();

			for (NetworkInfo ainfo : nis) {
				if (isImsOrMms(ainfo))
				{
					if ( !ainfo.isConnected() )
						continue;

					String name = get3GIpAddressUsingLinkPropertiesByType( context, ainfo.getType () );
					{
						if ( !_imsPdnLocalIpList.contains(name) ) {
							_imsPdnLocalIpList.add(name);
						}
					}
				}
			}
		}
	}


	/**
	 * Looks up the first usable address of the network of the given type
	 * through the hidden ConnectivityManager.getLinkProperties(int) via reflection.
	 */
	private String get3GIpAddressUsingLinkPropertiesByType ( Context context , int type )
	{
		// Every failure path returns "" rather than null.
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if ( connectivityManager == null )
			return "";

		Object ptr_linkProperties = null;


		try
		{

			Method method = ConnectivityManager.class.getMethod("getLinkProperties",
					int.class);

			if ( method == null )
				return "";

			// The network type is passed to the method invoked reflectively; a null result means
			// that type has no link properties.
			ptr_linkProperties = method.invoke(connectivityManager, type);

			if ( ptr_linkProperties == null )
				return "";

		}
		catch ( Exception e )
		{
			e.printStackTrace();
			return "";
		}

		try
		{

			// The returned object is also used reflectively, and its getAddresses elements are
			// cast to InetAddress.
			Method addressMethod = ptr_linkProperties.getClass().getMethod ( "getAddresses" );

			if ( addressMethod != null )
			{
				Collection address = (Collection)addressMethod.invoke ( ptr_linkProperties);

				if ( address != null && address.size() > 0 )
				{
					for ( Object x : address )
					{
						InetAddress in = (InetAddress)x;

						if ( in.isLoopbackAddress() )
							continue;

						// Link-local addresses such as fe80:: ones are skipped, so the first other
						// non-loopback address is returned, uppercased.
						if ( in.isLinkLocalAddress() )
							continue;

						String name = null;
						name = in.getHostAddress().toUpperCase();

						if ( TextUtils.isEmpty(name) )
							continue;

						return name;
					}
				}
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}

		return "";
	}
}
