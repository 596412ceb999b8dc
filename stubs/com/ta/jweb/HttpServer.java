/* Stand-in for the com.ta.jweb web control toolkit, which no registry serves: HTTP is Jetty's. */
package com.ta.jweb;

import com.ta.jweb.controls.Page;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Serves each added page at "/" + its name, one page per browser session made by the template's
 * createInstance, the template's resource providers under their bases, "/download/..." through
 * the session page, and the static files under /resources and /jWebResources from the class path.
 */
public class HttpServer {
	private static final Map<Integer, HttpServer> SERVERS = new HashMap<Integer, HttpServer>();
	private final int port;
	private final List<Page> pages = new CopyOnWriteArrayList<Page>();

	private HttpServer(int port) {
		this.port = port;
	}

	public static synchronized HttpServer getServer(int port) {
		HttpServer server = SERVERS.get(port);
		if (server == null)
			SERVERS.put(port, server = new HttpServer(port));
		return server;
	}

	public void addPage(Page page) {
		pages.add(page);
	}

	/**
	 * Serves until the process ends.
	 */
	public void start() throws Exception {
		Server server = new Server(port);
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.getSessionHandler().setMaxInactiveInterval(60);
		context.getSessionHandler().addEventListener(new HttpSessionListener() {
			public void sessionCreated(HttpSessionEvent e) {
			}

			public void sessionDestroyed(HttpSessionEvent e) {
				for (Page template : pages) {
					Page page = (Page) e.getSession().getAttribute(template.getName());
					if (page != null)
						page.sessionEnded();
				}
			}
		});
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
				serve(req, resp);
			}
		}), "/*");
		server.setHandler(context);
		server.start();
		server.join();
	}

	private void serve(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String path = req.getPathInfo() == null ? "/" : req.getPathInfo();
		for (Page template : pages) {
			if (path.equals("/" + template.getName())) {
				servePage(template, req, resp);
				return;
			}
			if (path.startsWith("/download/")) {
				sessionPage(template, req, true).requestDownload(resp, path.substring("/download/".length()));
				return;
			}
			for (ResourceProvider provider : template.getResourceProviders()) {
				String base = provider.getResourceBase();
				if (path.startsWith(base + "/")) {
					send(provider.getResource(path.substring(base.length())), path, req, resp);
					return;
				}
			}
		}
		InputStream in = null;
		if (path.startsWith("/resources/") || path.startsWith("/jWebResources/"))
			in = getClass().getClassLoader().getResourceAsStream(path.substring(1));
		send(in, path, req, resp);
	}

	private Page sessionPage(Page template, HttpServletRequest req, boolean create) {
		HttpSession session = req.getSession(true);
		synchronized (template) {
			Page page = (Page) session.getAttribute(template.getName());
			if (page == null && create) {
				page = template.createInstance();
				session.setAttribute(template.getName(), page);
			}
			return page;
		}
	}

	/**
	 * Without "since", the whole page; with it, what changed since that version, after the event
	 * that the request may carry. "R" asks the browser to reload a page whose session ended.
	 */
	private void servePage(Page template, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.setContentType("text/html;charset=UTF-8");
		resp.setHeader("Cache-Control", "no-store");
		String since = req.getParameter("since");
		Page page = sessionPage(template, req, since == null);
		if (page == null) {
			resp.getWriter().write("R");
		} else if (since == null) {
			if (req.getQueryString() != null)
				page.dispatch(null, "query", req.getQueryString());
			resp.getWriter().write(page.html());
		} else {
			if (req.getParameter("ev") != null)
				page.dispatch(req.getParameter("ev"), req.getParameter("type"), req.getParameter("value"));
			resp.getWriter().write(page.changes(Long.parseLong(since)));
		}
	}

	private void send(InputStream in, String path, HttpServletRequest req, HttpServletResponse resp) throws IOException {
		if (in == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		String type = req.getServletContext().getMimeType(path);
		resp.setContentType(type == null ? "text/plain" : type);
		try {
			OutputStream out = resp.getOutputStream();
			byte[] buffer = new byte[8192];
			for (int read; (read = in.read(buffer)) > 0;)
				out.write(buffer, 0, read);
		}
		finally {
			in.close();
		}
	}
}
