package com.norderia.CelebrityMatchup;

import android.os.Build;

import com.norderia.CelebrityMatchup.Network.ServerConnection;

import java.io.IOException;
import java.io.InputStream;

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
		String url = String.format("%s?deviceid=%s&model=%s&version=%s&cpu=%s&res=%s&v=%s", INIT_URL, Constants.DeviceID, Build.MODEL, Build.VERSION.RELEASE, ReadCPUinfo(), String.format("%dx%d", Constants.ScreenWidth, Constants.ScreenHeight), Constants.GenerateVerificationCode());
		
		boolean registered = false;
		
		// Try registration up to 3 times
		int tries = 3;
		// Stops after the first successful registration or after three attempts, whichever comes
		// first.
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
		// Takes the highest single digit in the present-CPU list, e.g. "0-3" gives 3, so 3 + 1 = 4
		// CPUs. Multi-digit indices are read one digit at a time.
		for(int i = 0; i < cpus.length(); i++)
		{
			char c = cpus.charAt(i);
			
			if((c >= '0') && (c <= '9'))
			{
				int curr = c - '0';
				if(curr > max)
					max = curr;
			}
		}
		
		// A max of 0 (one CPU, or an unreadable file) leaves the frequency without the "xN"
		// suffix.
		if(max > 0)
			freq = String.format("%sx%d", freq, max + 1);
		
		return freq;
	}
	
	private String ReadFile(String filename)
	{
		String res = "";
		
		try
		{
			ProcessBuilder cmd;
			
			String[] args = {"/system/bin/cat", filename};
			cmd = new ProcessBuilder(args);
			
			Process process = cmd.start();
			InputStream in = process.getInputStream();
			// Reads at most 16 bytes and keeps text before the first newline; a line with no
			// newline in those bytes yields "".
			byte[] buf = new byte[16];
			if(in.read(buf) != -1)
			{
				String s = new String(buf);
				int i = s.indexOf('\n');
				if(i != -1)
					res = s.substring(0, i);
			}
			in.close();
		}
		catch(IOException ex){}
		
		return res;
	}
}
