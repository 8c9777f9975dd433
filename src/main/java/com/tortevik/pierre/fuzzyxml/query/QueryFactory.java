package com.tortevik.pierre.fuzzyxml.query;

import com.tortevik.pierre.fuzzyxml.FuzzyXML;
import com.tortevik.pierre.fuzzyxml.document.DocumentManager;
import com.tortevik.pierre.fuzzyxml.exception.InvalidPathExprException;
import com.tortevik.pierre.fuzzyxml.exception.InvalidQueryException;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates the queries over the documents of a DocumentManager, from a query document or from a
 * path expression. The implementations decide how the queries are run.
 */
public abstract class QueryFactory {

	/**
	 * To obtain additional information about the document, in particular the document
	 * environment
	 */
	protected DocumentManager documentManager;

	public QueryFactory(DocumentManager documentManager) {
		this.documentManager = documentManager;
	}

	/**
	 * Create a query from a DOM document, whose root is fxml:query or fxml:update
	 */
	public abstract Query newQuery(Document query) throws InvalidQueryException;

	/**
	 * Create a query from a stream holding a query document
	 */
	public Query newQuery(InputStream query) throws InvalidQueryException {
		Document d = null;
		try {
			d = documentManager.getEnvironment().getDOMParser().parse(query);
		} catch (Exception e) {
			throw new InvalidQueryException(e);
		}
		return newQuery(d);
	}

	/**
	 * Create a query from a path expression and a join expression
	 * @see #pathExprToXml(String, String)
	 */
	public Query newQuery(String pathExpr, String joinExpr) throws InvalidPathExprException, InvalidQueryException {
		return newQuery(pathExprToXml(pathExpr, joinExpr));
	}

	/**
	 * Turns a path expression into a query document. The path is made of steps, each of them a
	 * name followed by predicates ([relative path] or [.="value"]), or insert() or delete(), which
	 * end their path. The join expression (empty or null for none) is a list of i=j pairs
	 * separated by commas, where i and j number the named elements of the pattern in document
	 * order, from 1.
	 * @throws InvalidPathExprException When an expression is empty or malformed
	 */
	public Document pathExprToXml(String pathExpr, String joinExpr) throws InvalidPathExprException {
		if (pathExpr == null || pathExpr.length() == 0)
			throw new InvalidPathExprException("The path expression is empty");
		Document result = documentManager.getEnvironment().getDOMParser().newDocument();
		Element query = result.createElementNS(FuzzyXML.NAMESPACE_URI, "fxml:query");
		result.appendChild(query);

		PathParser parser = new PathParser(pathExpr, result);
		Element step = query;
		do {
			parser.expect('/');
			step = parser.parseStep(step, step == query);
		} while (step != null && !parser.atEnd());
		if (!parser.atEnd())
			throw parser.error("the end of the path");

		if (joinExpr == null || joinExpr.trim().length() == 0)
			return result;
		String[] pairs = joinExpr.split(",");
		for (int i = 0; i < pairs.length; ++i) {
			String[] sides = pairs[i].split("=");
			int left = 0, right = 0;
			try {
				left = Integer.parseInt(sides[0].trim());
				right = Integer.parseInt(sides[1].trim());
			} catch (Exception e) {
				left = 0;
			}
			if (sides.length != 2 || left < 1 || right < 1 || left > parser.names || right > parser.names)
				throw new InvalidPathExprException("The join \"" + pairs[i]
					+ "\" is not a pair i=j of numbers of the " + parser.names + " named nodes");
			Element join = result.createElementNS(FuzzyXML.NAMESPACE_URI, "fxml:join");
			join.setAttribute("left", String.valueOf(left));
			join.setAttribute("right", String.valueOf(right));
			query.appendChild(join);
		}
		return result;
	}

	/**
	 * Reads a path expression from left to right and writes its pattern in the query document
	 */
	private static class PathParser {
		private String expr;
		private int pos;
		private Document document;
		/**
		 * Number of named elements in the pattern so far
		 */
		int names;

		PathParser(String expr, Document document) {
			this.expr = expr;
			this.document = document;
		}

		boolean atEnd() {
			return pos >= expr.length();
		}

		InvalidPathExprException error(String expected) {
			return new InvalidPathExprException("Expected " + expected + " at position " + (pos + 1)
				+ " of the path expression " + expr);
		}

		void expect(char c) throws InvalidPathExprException {
			if (atEnd() || expr.charAt(pos) != c)
				throw error("'" + c + "'");
			pos++;
		}

		/**
		 * Parses one step and its predicates into an element under the parent.
		 * @return The element of the step, or null for insert() and delete()
		 */
		Element parseStep(Element parent, boolean first) throws InvalidPathExprException {
			if (!first && (expr.startsWith("insert()", pos) || expr.startsWith("delete()", pos))) {
				parent.appendChild(document.createElementNS(FuzzyXML.NAMESPACE_URI, "fxml:" + expr.substring(pos, pos + 6)));
				pos += 8;
				return null;
			}
			int start = pos;
			while (!atEnd() && (Character.isLetter(expr.charAt(pos)) || expr.charAt(pos) == '_'
					|| (pos > start && (Character.isDigit(expr.charAt(pos)) || expr.charAt(pos) == '-' || expr.charAt(pos) == '.'))))
				pos++;
			if (start == pos)
				throw error(first ? "the name of the document element" : "a name, insert() or delete()");
			Element step = document.createElementNS(null, expr.substring(start, pos));
			parent.appendChild(step);
			names++;
			while (!atEnd() && expr.charAt(pos) == '[') {
				pos++;
				if (expr.startsWith(".=", pos)) {
					pos += 2;
					Element text = document.createElementNS(FuzzyXML.NAMESPACE_URI, "fxml:text");
					text.appendChild(document.createTextNode(parseLiteral()));
					step.appendChild(text);
				} else {
					Element child = parseStep(step, false);
					while (child != null && !atEnd() && expr.charAt(pos) == '/') {
						pos++;
						child = parseStep(child, false);
					}
				}
				expect(']');
			}
			return step;
		}

		private String parseLiteral() throws InvalidPathExprException {
			if (atEnd() || (expr.charAt(pos) != '"' && expr.charAt(pos) != '\''))
				throw error("a quoted value");
			int end = expr.indexOf(expr.charAt(pos), pos + 1);
			if (end == -1)
				throw error("a closing quote");
			String literal = expr.substring(pos + 1, end);
			pos = end + 1;
			return literal;
		}
	}
}
