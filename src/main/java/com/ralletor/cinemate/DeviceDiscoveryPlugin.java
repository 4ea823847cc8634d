/*
 * Finds cinema devices on the local network and passes each one to JavaScript as a text result on
 * one Cordova callback that stays open. execute reads the device type and starts a background
 * thread. Types 0 and 1 broadcast a one-byte UDP request and read the replies. Type 2 joins a UDP
 * multicast group and listens. Type 3 runs a JmDNS service search. Static fields hold the
 * callback, the socket, the timer task and the JmDNS instance, so that stopDiscovery and the
 * threads can reach them. Each search ends with a final "Done" or error result, which closes the
 * callback.
 */
package com.ralletor.cinemate;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.MulticastLock;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

import org.apache.cordova.api.CallbackContext;
import org.apache.cordova.api.CordovaPlugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;

public class DeviceDiscoveryPlugin extends CordovaPlugin {
	/**
	 * These values are matched against the first element of the getDeviceList arguments; type 4
	 * has no case in execute, so it gets INVALID_ACTION.
	 */
	public static final int SearchDeviceTypeBarcoDCProjector   = 0;
	public static final int SearchDeviceTypeBarcoDPInfinium    = 1;
	public static final int SearchDeviceTypeDoremiMediaServer  = 2;
	public static final int SearchDeviceTypeGDCServer  		= 3;
	public static final int SearchDeviceTypeOther   	        = 4;
    /**
     * Used as the default only; the system property read in getDeviceListForBarcoDevices can
     * replace it.
     */
    public static final String UDP_BROADCAST_ADDRESS = "255.255.255.255";
    public static final String UDP_MULTICAST_ADDRESS = "224.1.1.50";
    public static final String LOG_TAG = "DeviceDiscoveryPlugin";
    public static final int UDP_MULTICAST_PORT = 8181;
    public static final int UDP_BROADCAST_PORT = 40961;
    public static final int SOCKET_TIMEOUT_PERIOD_IN_SECS = 6;
    
    /**
     * One-byte payload sent to UDP_BROADCAST_PORT; its content is not interpreted anywhere here.
     */
    public static final byte[] UDP_DISCOVERY_REQUEST = {0x3F};
    /**
     * Shared by every thread and replaced on each execute call, so results from a search still
     * running go to the most recent caller's callback.
     */
    public static CallbackContext callbackContent = null;
    /**
     * parseDeviceReply also reads this to choose how zero characters and the sender address are
     * handled.
     */
    public static int searchDeviceType;
    public static TimerTask stopDiscoveryTask = null;
    public static Timer stopDiscoveryTimer = null;
    /**
     * Socket of the current UDP search; closing it from another thread ends a receive that is
     * blocked.
     */
    public static DatagramSocket discoverySocket = null;
    public static JmDNS jmdns = null;
    public static SampleListener listener = null;
    /**
     * stopGDCDiscovery clears this so that detected calls arriving after a stop send nothing.
     */
    public static Boolean sendCallBackToGDC = true;
    /**
     * Raised once per service search; each callback keeps the value it was created with, and
     * detected compares it to this field.
     */
    public static int counter = 0;
    public static final String GDC_SERVER_TYPE = "_gdcimb._tcp.local.";
    /*3 minute timeout*/    
    public static final long GDC_DETECTION_TIME_OUT = 180000;
    
    @Override
    public boolean execute(
            final String action,
            final JSONArray data,
            final CallbackContext callbackContext) throws JSONException {
        Log.d(LOG_TAG, "This is a native function called from PhoneGap/Cordova!");
        callbackContent = callbackContext;
        PluginResult pluginResult;
        
        if (action.equals("getDeviceList")) {
            // getInt throws JSONException if the first element is missing or not a number, and
            // execute passes it on to Cordova.
            searchDeviceType = data.getInt(0);
            switch (searchDeviceType) {
                case SearchDeviceTypeBarcoDCProjector:
                case SearchDeviceTypeBarcoDPInfinium:
                    Log.d(LOG_TAG, "Searching for 'Barco DC Projectors'");
                    getDeviceListForBarcoDevices();
                    // NO_RESULT with keepCallback keeps the JavaScript callback open, so the
                    // thread can later send device strings and the closing result through
                    // callbackContent.
                    pluginResult = new PluginResult(Status.NO_RESULT);
                    pluginResult.setKeepCallback(true);
                    callbackContent.sendPluginResult(pluginResult);
                    return true;
                    
                case SearchDeviceTypeDoremiMediaServer:
                    Log.d(LOG_TAG, "Searching for 'Doremi Projectors'");
                    getDeviceListForDoremiDevices();
                    pluginResult = new PluginResult(Status.NO_RESULT);
                    pluginResult.setKeepCallback(true);
                    callbackContent.sendPluginResult(pluginResult);
                    return true;
                    
                case SearchDeviceTypeGDCServer:
                    Log.d(LOG_TAG, "Searching for 'GDC Server type' = "+ GDC_SERVER_TYPE);
                    getDeviceListForGDCDevices();
                    pluginResult = new PluginResult(Status.NO_RESULT);
                    pluginResult.setKeepCallback(true);
                    callbackContent.sendPluginResult(pluginResult);
                    return true;
                    
                default:
                    break;
            }
        } else if (action.equals("stopDiscovery")){
            // No result is sent here; only sockets, the timer task and the JmDNS instance are shut
            // down.
            stopDiscovery();            
            return true;
        }
        
        // Reached for an unknown action, or for a device type with no case such as 4.
        pluginResult = new PluginResult(Status.INVALID_ACTION);
        callbackContent.sendPluginResult(pluginResult);
        return false;
    }
    
    /**
     * Broadcasts message via UDP, then listens for replies.
     */
    private void getDeviceListForBarcoDevices() {
        Log.d(LOG_TAG, "getDeviceListForBarcoDevices() called");
        // Runs on its own thread because receiveMessages blocks until the socket is closed.
        Thread discoveryThread = new Thread("DiscoveryThread") {
            @Override
            public void run() {
                // Lookup inet address for broadcast message
                InetAddress broadcastAddress;
                try {
                    broadcastAddress = InetAddress.getByName(
                        System.getProperty("cinemate.broadcast.address", UDP_BROADCAST_ADDRESS));
                    if (broadcastAddress == null) {
                        return;
                    }
                }
                catch (UnknownHostException e) {
                    Log.d(LOG_TAG, "Failed to create inet address: " + e.toString());
                    return;
                }
                
                // Broadcast UDP message
                DatagramSocket sendSocket = broadcastMessage(broadcastAddress);
                // Stored before receiving starts, so stopDiscovery can close it from the Cordova
                // thread.
                discoverySocket = sendSocket;
                if (sendSocket != null) {
                    // Wait for replies
                    receiveMessages(sendSocket);
                }else{
                	callbackJavaScriptWithError("Network unavailable. Kindly connect the device to a data network.");
                }
            }
        };
        discoveryThread.start();
    }
    
    /**
     * Retrieves a list of all Doremi devices on the network.
     */
    @SuppressWarnings("resource")
    private void getDeviceListForDoremiDevices() {
        Log.d(LOG_TAG, "getDeviceListForDoremiDevices() called");
        Thread discoveryThread = new Thread("DiscoveryThread") {
            @Override
            public void run() {
                WifiManager wifi = (WifiManager)cordova.getActivity().getSystemService(Context.WIFI_SERVICE);
                MulticastLock multicastLock = wifi.createMulticastLock("multicastLock");
                // Android Wi-Fi filters multicast packets unless a multicast lock is held. It is
                // released after receiving ends, or when the socket can't be made or joined.
                multicastLock.setReferenceCounted(true);
                multicastLock.acquire();
                Log.d(LOG_TAG, "Acquiring multicast lock");
                
                // Lookup inet address for multicast group
                InetAddress multicastGroup;
                try {
                    multicastGroup = InetAddress.getByName(UDP_MULTICAST_ADDRESS);
                    Log.d(LOG_TAG, "Successfully created multicast group address");
                }
                catch (UnknownHostException e) {
                    Log.d(LOG_TAG, "Failed to create multicast group address: " + e.toString());
                    e.printStackTrace();
                    return;
                }
                
                MulticastSocket multicastSocket = null;
                try {
                    // Create multicast socket
                    multicastSocket = new MulticastSocket(UDP_MULTICAST_PORT);
                    discoverySocket = multicastSocket;
                    Log.d(LOG_TAG, "Successfully created multicast socket");
                    if (multicastSocket != null) {
                        // Receive multicast messages
                        Log.d(LOG_TAG, "Joining multicast group");
                        multicastSocket.joinGroup(multicastGroup);
                        receiveMessages(multicastSocket);
                    }
                }
                catch (IOException e) {
                    Log.d(LOG_TAG, "Failed to create multicast socket: " + e.toString());
                    e.printStackTrace();
                    if (multicastSocket != null) {
                        multicastSocket.close();
                    }
                    multicastLock.release();
                    callbackJavaScriptWithError("Network unavailable. Kindly connect the device to a data network.");
                    return;
                }
                
                if (multicastLock != null) {
                    Log.d(LOG_TAG, "Releasing multicast lock");
                    multicastLock.release();
                }
            }
        };
        discoveryThread.start();
    }
    
    /**
     * Stop device discovery
     */
    private void stopDiscovery() {
        Log.d(LOG_TAG, "stopDiscovery() called");
        // Cancelling first stops a pending task from later sending "Done" or closing a socket.
        if (stopDiscoveryTask != null) {
            stopDiscoveryTask.cancel();
            stopDiscoveryTask = null;
        }
        if (discoverySocket != null) {
            discoverySocket.close();
            discoverySocket = null;
        }
        
        stopGDCDiscovery();
    }
    
    /**
     * Creates an unbound socket with broadcast enabled and sends the request once. It returns that
     * socket so replies can be read on it, or null if creating it or sending failed, in which case
     * the socket has been closed.
     */
    public static DatagramSocket broadcastMessage(InetAddress broadcastAddress) {
        // Create broadcast packet
        DatagramPacket sendPacket = new DatagramPacket(UDP_DISCOVERY_REQUEST,
            UDP_DISCOVERY_REQUEST.length, broadcastAddress, UDP_BROADCAST_PORT);
        DatagramSocket sendSocket = null;
        
        // Send discovery message
        try {
            sendSocket = new DatagramSocket();
            sendSocket.setBroadcast(true);
            sendSocket.send(sendPacket);
            Log.d(LOG_TAG, "Broadcasting message...");
        }
        catch (SocketException e) {
            Log.d(LOG_TAG, "Failed to create datagram socket: " + e.toString());
            if (sendSocket != null) {
                sendSocket.close();
            }
            sendSocket = null;
        }
        catch (IOException e) {
            Log.d(LOG_TAG, "Failed to send datagram socket for broadcast: " + e.toString());
            sendSocket.close();
            discoverySocket = null;
            sendSocket = null;
        }
        
        return sendSocket;
    }
    
    /**
     * Reads replies on the given socket and sends each decoded one to JavaScript. A shared timer
     * ends the search: the scheduled task sends "Done" and closes the socket, and the blocked
     * receive then throws SocketException. Whatever the exit path, the finally block leaves the
     * socket closed and clears discoverySocket.
     */
    public static void receiveMessages(final DatagramSocket socket) {
        byte[] buffer = new byte[10240];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        try {
            // Receive messages until timed out
            if (stopDiscoveryTimer == null) {
                stopDiscoveryTimer = new Timer();
            }
            // A task is scheduled only while none is pending; stopDiscovery and the task itself
            // clear the field.
            if (stopDiscoveryTask == null) {
                class StopDeviceDiscoveryTask extends TimerTask {
                    public void run() {
                        PluginResult pluginResult = new PluginResult(Status.OK, "Done");
                        pluginResult.setKeepCallback(false);
                        callbackContent.sendPluginResult(pluginResult);
                        
                        Log.d(LOG_TAG, "Closing socket gracefully");
                        socket.close();
                        discoverySocket = null;
                        stopDiscoveryTask = null;
                    }
                }
                stopDiscoveryTask = new StopDeviceDiscoveryTask();
                // 1000 × 6 gives a delay of 6000 ms after the first receiveMessages call of a
                // search.
                stopDiscoveryTimer.schedule(stopDiscoveryTask, (1000 * SOCKET_TIMEOUT_PERIOD_IN_SECS));
            }
            
            do {
                // Blocks until a datagram arrives; a close from the timer task or from
                // stopDiscovery makes it throw SocketException.
                socket.receive(packet);
                if (packet.getLength() != 0) {
                    Log.d(LOG_TAG, "Got packet from: " + packet.getAddress().toString());
                    String deviceReply = parseDeviceReply(
                        Arrays.copyOf(packet.getData(), packet.getLength()), packet.getAddress().toString());
                    if (deviceReply != null) {
                        callbackJavaScript(deviceReply);
                    }
                }
            } while (packet.getLength() != 0);
        }
        catch (SocketException e) {
            Log.d(LOG_TAG, "Socket exception");
            if (!socket.isClosed()) {
                socket.close();
            }
            discoverySocket = null;
        }
        catch (SocketTimeoutException e) {
            Log.d(LOG_TAG, "Socket timed out");
            PluginResult pluginResult = new PluginResult(Status.OK, "Done");
            pluginResult.setKeepCallback(false);
            callbackContent.sendPluginResult(pluginResult);
            
            Log.d(LOG_TAG, "Closing socket gracefully");
            socket.close();
            discoverySocket = null;            
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally {
            if (!socket.isClosed()) {
                Log.d(LOG_TAG, "Closing socket gracefully");
                socket.close();
                discoverySocket = null;
            }
        }
    }
    
    /**
     * Decodes the reply as UTF-8. For types 0 and 1, each zero character becomes a space; for
     * other types, zero characters are dropped. For type 2 the sender address is then appended.
     * Example: bytes "A\0B" give "A B" for type 0, but give "AB ip-address=x" for type 2 when sent
     * from "/x".
     */
    public static String parseDeviceReply(byte[] projectorReply, String addrString){
        InputStreamReader reader = new InputStreamReader(
                        new ByteArrayInputStream(projectorReply), Charset.forName("UTF-8"));

        // Read and decode InputStream
        StringBuilder sb = new StringBuilder();
        int c, i = 0;
        try
        {
            while((c = reader.read()) != -1) {
            	if (searchDeviceType == SearchDeviceTypeBarcoDCProjector ||
            		searchDeviceType == SearchDeviceTypeBarcoDPInfinium){
	            	if (c == 0){
	            		sb.append(' ');
	            		i++;
	            	}
            	}
        		if (c != 0){
	            sb.append((char) c);
	            i++;
        		}
	        }
        }
        catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    	// i counts every character appended, so the builder keeps the length it already has.
    	sb.setLength(i);
		// For Doremi devices, append the sender's address to the reply
        if (searchDeviceType == SearchDeviceTypeDoremiMediaServer) {
			String addr = addrString;
			// InetAddress.toString is "hostname/literal", with an empty host part when no name is
			// known; only that case loses the leading slash.
			if (addr.startsWith("/")){
				addr = addr.substring(1);
			}
    	sb = sb.append(" ip-address=" + addr);
		}
    	Log.d(LOG_TAG, "Packet contents: " + sb.toString());

        return sb.toString();
    }
    
    /**
     * Executes a callback function on the JavaScript side providing details of the device.
     */
    public static void callbackJavaScript(final String deviceDetails) {
        PluginResult pluginResult = new PluginResult(Status.OK, deviceDetails);
        // keepCallback true leaves the JavaScript callback open, so more devices can follow.
        pluginResult.setKeepCallback(true);
        callbackContent.sendPluginResult(pluginResult);
    }
    
    public static void callbackJavaScriptWithError(final String errorDetails) {
        PluginResult pluginResult = new PluginResult(Status.ERROR, errorDetails);
        // keepCallback false closes the JavaScript callback, so no later result reaches it.
        pluginResult.setKeepCallback(false);
        callbackContent.sendPluginResult(pluginResult);
    }
    
    private void stopGDCDiscovery(){
    	Log.d(LOG_TAG, "Stop GDC Discovery called -------->");
	    try{
		    if (jmdns != null) {
		    	// The flag is cleared before the instance is closed, so detected calls still in
		    	// progress stop sending.
		    	sendCallBackToGDC = false;
		    	jmdns.set_needToWaitForInfos(GDC_SERVER_TYPE,false);
		    	jmdns.removeServiceListener(GDC_SERVER_TYPE,listener);
		        jmdns.close();
		        jmdns = null;
		        listener = null;
		    }
	    } catch (Exception e){
	    	Log.d(LOG_TAG, "Execption while stoping GDC search" + e.toString());
	    }
    }
    
    private void getDeviceListForGDCDevices(){
    	Log.d(LOG_TAG, "getDeviceListForGDCDevices() called");
        Thread discoveryThread = new Thread() {
            @Override
            public void run() {
                MulticastLock multicastLock = null;
            	try{
	            	//To handle wifi multicast -->
	            	WifiManager wifi = (WifiManager)cordova.getActivity().getSystemService(Context.WIFI_SERVICE);
	                multicastLock = wifi.createMulticastLock("multicastLock");
	                multicastLock.setReferenceCounted(true);
	                multicastLock.acquire();
	                Log.d(LOG_TAG, "Acquiring multicast lock");
	                //To handle wifi multicast <--
	            	
	            	// Kept so that this search closes its own instance, even once a newer one replaced it.
	            	JmDNS ownJmdns = jmdns = JmDNS.create();
	            	if (jmdns == null){
	            		Log.d(LOG_TAG, "Service not created");
	            		return;
	            	}
	            	listener = new SampleListener();
	        		jmdns.addServiceListener(GDC_SERVER_TYPE, listener);
	        		// Makes callbacks from earlier searches stale; detected ignores any callback
	        		// whose stored value differs.
	        		counter ++;
	        		final IServiceInfoDetectedCallBack callback = new ServiceInfoDetectedCallBackImpl(counter);
	        		sendCallBackToGDC = true;
	        		// The timeout is 180000 ms (3 minutes). Once list returns, the instance is
	        		// closed right away; a newer search's instance is left running.
	        		jmdns.list(GDC_SERVER_TYPE, GDC_DETECTION_TIME_OUT, callback);
	        		if (jmdns == ownJmdns) {
	        			stopGDCDiscovery();
	        		} else {
	        			ownJmdns.close();
	        		}
            	}catch (Exception e){
            		e.printStackTrace();
            	}finally{
	        		if (multicastLock != null) {
                        Log.d(LOG_TAG, "Releasing multicast lock");
                        multicastLock.release();
                    }
            		// This runs on every exit, including the early return when create gives null
            		// and any exception. The lock is therefore always released, and JavaScript
            		// always gets a closing "Done".
            		PluginResult pluginResult = new PluginResult(Status.OK, "Done");
                    pluginResult.setKeepCallback(false);
                    callbackContent.sendPluginResult(pluginResult);
            	}
            }                         
        };
        discoveryThread.start();
    }

    /**
     * Only logs service events; devices reach JavaScript through the callback passed to list, not
     * through this listener.
     */
    static class SampleListener implements ServiceListener {
  	    @Override
		public void serviceAdded(ServiceEvent event) {
  	    	Log.d(LOG_TAG, "Service added   :" + event.getName() + "." + event.getType());
		}

		@Override
		public void serviceRemoved(ServiceEvent event) {
			Log.d(LOG_TAG, "Service removed : " + event.getName() + "." + event.getType());
		}

		@Override
		public void serviceResolved(ServiceEvent event) {
			Log.d(LOG_TAG, "Service resolved: " + event.getInfo());
		}    		
    }
    
    /**
     * Forwards each found service to JavaScript as "hostname=<name> ip-address=<address>". It does
     * so only while no stop has been requested and only while it belongs to the latest search.
     */
    class ServiceInfoDetectedCallBackImpl implements IServiceInfoDetectedCallBack{
    	private int counter = 0;
    	public ServiceInfoDetectedCallBackImpl(int counter) {
			super();
			this.counter = counter;
		}


		@Override
		public void detected(ServiceInfo[] info) {
			Log.d(LOG_TAG, "JMDNS instance counter ----------->" + counter);
			if (!sendCallBackToGDC){
				return;
			}
			if (counter != DeviceDiscoveryPlugin.counter){
				return;
			}
			for (ServiceInfo si : info) {
				Log.d(LOG_TAG, "Service info " + si.toString());
				try{
					StringBuilder serviceString = new StringBuilder();
					String hostName = si.getServer();
					// Keeps the text before the first dot, so "projA.local." gives "projA". With
					// no dot, indexOf returns -1 and substring throws; the catch below logs it and
					// skips that entry.
					hostName = hostName.substring(0, hostName.indexOf("."));
					serviceString.append("hostname="+hostName).append(' ').append("ip-address="+ si.getHostAddress());
					callbackJavaScript(serviceString.toString());
				}
				catch (Exception e){
					Log.d(LOG_TAG, "Exception while parsing service info ------------>");			
				}
	         }
	         // An empty array is only logged; JavaScript gets no result for it.
	         if (info.length < 1) {
	        	 Log.d(LOG_TAG, "No Service registerd");
	         }			
		}    	
    }

}
