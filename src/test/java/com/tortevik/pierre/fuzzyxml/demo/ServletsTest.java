/*
 * Runs the GET handler of each demo servlet on a fresh copy of the shipped folder, with JDK
 * dynamic proxies standing in for a servlet container. The request proxy answers only getMethod
 * and lookups by parameter name, taken from a flat name, value, name, value array. The response
 * proxy only hands out a writer into a string buffer. The tests read that buffer for the image
 * name a servlet reports, or for its error element.
 */
package com.tortevik.pierre.fuzzyxml.demo;

import static org.junit.Assert.assertTrue;

import com.tortevik.pierre.fuzzyxml.ShippedEnvironment;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ServletsTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String QUERY = "/pubs/pub[author[.=\"Doe\"]]";

	/**
	 * Answers a GET with the parameters (name, value, name, value...) on a copy of the shipped
	 * folder, and returns what the servlet writes
	 */
	private String get(FuzzyXMLServlet servlet, final String[] parameters) throws Exception {
		// The manager and environment fields are set directly before doGet, so each servlet works
		// on the temporary copy.
		servlet.documentManager = ShippedEnvironment.copyTo(folder.getRoot());
		servlet.environment = servlet.documentManager.getEnvironment();
		final StringWriter out = new StringWriter();
		HttpServletRequest req = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] {HttpServletRequest.class}, (proxy, method, args) -> {
				if (method.getName().equals("getMethod"))
					return "GET";
				// A call whose first argument equals a parameter name gets its value: getParameter
				// as a String, other methods as a one-element array; a name not in the array gets
				// null.
				for (int i = 0; i < parameters.length; i += 2)
					if (parameters[i].equals(args[0]))
						return method.getName().equals("getParameter") ? parameters[i + 1] : new String[] {parameters[i + 1]};
				return null;
			});
		HttpServletResponse res = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class[] {HttpServletResponse.class},
			(proxy, method, args) -> method.getName().equals("getWriter") ? new PrintWriter(out, true) : null);
		servlet.doGet(req, res);
		return out.toString();
	}

	/**
	 * The servlet's answer names an image that dot wrote in the img folder
	 */
	private void assertImage(String answer) {
		// matches() needs the whole answer to be a single name element, such as img/fxml12.png
		// inside name tags; File.length gives 0 for a missing file, so the second check also
		// proves dot created it.
		Matcher m = Pattern.compile("<name>(img/fxml\\d+\\.png)</name>").matcher(answer);
		assertTrue(answer, m.matches());
		assertTrue(answer, new File(folder.getRoot(), m.group(1)).length() > 0);
	}

	@Test
	public void eachServletAnswersWithAnImage() throws Exception {
		assertImage(get(new ShowDocumentServlet(), new String[] {}));
		assertImage(get(new ShowQueryServlet(), new String[] {"query", QUERY, "join", ""}));
		assertImage(get(new ExecuteQueryServlet(), new String[] {"query", QUERY, "join", ""}));
		// The same parameters drive both the preview and the execution of the insertion.
		String[] update = {"query", QUERY + "/insert()", "insertion", "<editor>Smith</editor>", "confidence", "0.9"};
		assertImage(get(new ShowUpdateServlet(), update));
		assertImage(get(new ExecuteUpdateServlet(), update));
	}

	@Test
	public void showQueryAnswersAnErrorForAnEmptyQuery() throws Exception {
		// Without a join parameter the request proxy answers null for it.
		String answer = get(new ShowQueryServlet(), new String[] {"query", ""});
		assertTrue(answer, answer.matches("(?s).*<error>The path expression is empty</error>"));
	}
}
