/*
 * Registers the device with a server on a background thread. It builds one query URL from the
 * device ID, model, OS release, a CPU summary, the screen size and a verification code. It then
 * retries ServerConnection.Register until it returns true. The CPU summary comes from two sysfs
 * files read through a cat subprocess.
 */
package com.norderia.CelebrityMatchup;

import android.os.Build;

import com.norderia.CelebrityMatchup.Network.ServerConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

public class InitThread extends Thread
{
	private static final String INIT_URL = "http://www.service.example/NewMatch/API/register.jsp";
	
	public static void Run()
	{
		InitThread thread = new InitThread();
		thread.start();
	}
	
	public void run()
	{
		// The screen size is read from Constants, which MainActivity fills before it starts this
		// thread.
		String url = String.format("%s?deviceid=%s&model=%s&version=%s&cpu=%s&res=%s&v=%s", INIT_URL, Constants.DeviceID, URLEncoder.encode(Build.MODEL), URLEncoder.encode(Build.VERSION.RELEASE), ReadCPUinfo(), String.format("%dx%d", Constants.ScreenWidth, Constants.ScreenHeight), Constants.GenerateVerificationCode());
		
		boolean registered = false;
		
		// Try registration up to 3 times
		int tries = 3;
		while((tries-- > 0) && (!registered))
		{
			ServerConnection conn = new ServerConnection(url);
			registered = conn.Register(null, null);
		}
	}
	
	private String ReadCPUinfo()
	{
		String freq = ReadFile("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
		String cpus = ReadFile("/sys/devices/system/cpu/present");
		
		// Extract total CPUs
		int max = 0;
		int curr = 0;
		// Takes the highest index in the present-CPU list, e.g. "0-3" gives 3, so 3 + 1 = 4 CPUs,
		// and "0-11" gives 11, so 12 CPUs.
		for(int i = 0; i < cpus.length(); i++)
		{
			char c = cpus.charAt(i);
			
			if((c >= '0') && (c <= '9'))
			{
				curr = curr * 10 + (c - '0');
				if(curr > max)
					max = curr;
			}
			else
				curr = 0;
		}
		
		// When max is 0, as for a lone "0" or an empty read, only the frequency is returned, with
		// no count suffix.
		if(max > 0)
			freq = String.format("%sx%d", freq, max + 1);
		
		return freq;
	}
	
	private String ReadFile(String filename)
	{
		String res = "";
		
		try
		{
			String[] args = {"/system/bin/cat", filename};
			Process process = new ProcessBuilder(args).start();
			InputStream in = process.getInputStream();
			// Only one read of at most 16 bytes is made, and the text up to its first newline is
			// returned. If no newline falls in those bytes, or the read fails, the result stays
			// empty.
			byte[] buf = new byte[16];
			try
			{
				if(in.read(buf) != -1)
				{
					String s = new String(buf);
					int i = s.indexOf('\n');
					if(i != -1)
						res = s.substring(0, i);
				}
			}
			finally
			{
				in.close();
				process.destroy();
			}
		}
		catch(IOException ex){}
		
		return res;
	}
}
