package com.dallenix.util.telnet;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the console of a Baytech RPC-22 remote power controller (a device, not in this
 * repository), serving the telnet dialogue that TelnetUtil drives: "Login:" and a password (any is
 * accepted), a menu ending "  Enter Request :", a device number giving its outlets and "RPC-22>",
 * "on N", "off N" or "reboot N" asking "  (Y/N)?", "y" switching the outlet, and "X" or ";;;;;"
 * going back to the menu. Each line is echoed; outlet states are kept while it runs.
 * Usage: Rpc22Console [port] (default 23)
 */
public class Rpc22Console {
	private static final int DEVICES = 4, OUTLETS = 12;
	private static final String MENU_PROMPT = "  Enter Request :", RPC_PROMPT = "RPC-22>";
	private final boolean[][] on = new boolean[DEVICES + 1][OUTLETS + 1];

	public static void main(String[] args) throws IOException {
		final ServerSocket server = new ServerSocket(args.length > 0 ? Integer.parseInt(args[0]) : 23);
		final Rpc22Console console = new Rpc22Console();
		System.out.println("RPC-22 console stand-in on port " + server.getLocalPort());
		new Thread(() -> {
			while(true) {
				try {
					Socket s = server.accept();
					new Thread(() -> console.session(s)).start();
				} catch(IOException e) {
					return;
				}
			}
		}).start();
	}

	private void session(Socket s) {
		try {
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			send(out, "\r\nLogin:");
			readLine(in);
			send(out, menu());
			int device = 0;
			String pending = null;
			for(String line; (line = readLine(in)) != null;) {
				String reply;
				String[] words = line.trim().split("\\s+");
				int num = number(words[words.length - 1]);
				if(line.equals("X") || line.equals(";;;;;")) {
					device = 0;
					pending = null;
					reply = menu();
				} else if(words.length == 1 && num >= 1 && num <= DEVICES) {
					device = num;
					pending = null;
					reply = status(device);
				} else if(device == 0) {
					reply = menu();
				} else if(pending != null && line.equalsIgnoreCase("y")) {
					reply = apply(device, pending) + status(device);
					pending = null;
				} else if(words.length == 2 && num >= 1 && num <= OUTLETS
						&& (words[0].equals("on") || words[0].equals("off") || words[0].equals("reboot"))) {
					pending = line.trim();
					reply = "\r\n " + words[0] + " Outlet " + num + "  (Y/N)?";
				} else {
					pending = null;
					reply = "\r\nInput error\r\n" + RPC_PROMPT;
				}
				send(out, line + "\r\n" + reply);
			}
		} catch(IOException e) {
		} finally {
			try{s.close();}catch(IOException e){}
		}
	}

	private synchronized String apply(int device, String command) {
		String[] words = command.split("\\s+");
		int outlet = number(words[1]);
		on[device][outlet] = !words[0].equals("off");
		return words[0].equals("reboot") ? "\r\n Outlet " + outlet + " rebooted\r\n" : "";
	}

	private synchronized String status(int device) {
		StringBuffer buf = new StringBuffer("\r\n RPC-22 device " + device + "\r\n");
		for(int i = 1; i <= OUTLETS; i++)
			buf.append(" Outlet ").append(i < 10 ? " " : "").append(i).append(" : ").append(on[device][i] ? "On" : "Off").append("\r\n");
		return buf.append("\r\n").append(RPC_PROMPT).toString();
	}

	/** The menu starts with a summary of the outlets that are on, after the RPC-22> mark. */
	private synchronized String menu() {
		StringBuffer buf = new StringBuffer("\r\n" + RPC_PROMPT + " outlets on:");
		for(int d = 1; d <= DEVICES; d++) {
			buf.append(" ").append(d).append(":");
			String sep = "";
			for(int i = 1; i <= OUTLETS; i++)
				if(on[d][i]) { buf.append(sep).append(i); sep = ","; }
		}
		buf.append("\r\n\r\n Main Menu\r\n");
		for(int d = 1; d <= DEVICES; d++)
			buf.append("  ").append(d).append(")...RPC-22 device ").append(d).append("\r\n");
		return buf.append("  X)...Exit\r\n\r\n").append(MENU_PROMPT).toString();
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s);
		} catch(NumberFormatException e) {
			return -1;
		}
	}

	private static void send(OutputStream out, String text) throws IOException {
		out.write(text.getBytes("ISO-8859-1"));
		out.flush();
	}

	/** A line ended by CR or LF; empty lines are skipped. Null at end of stream. */
	private static String readLine(InputStream in) throws IOException {
		StringBuffer line = new StringBuffer();
		for(int c; (c = in.read()) != -1;) {
			if(c != '\r' && c != '\n')
				line.append((char)c);
			else if(line.length() > 0)
				return line.toString();
		}
		return null;
	}
}
