/*
 * Builds a textual clip query from an ordered list of terms. Each term is a field, an operator
 * code from the constants below and a value, marked as an and/or term and optionally negated. The
 * add methods only append, and toString renders the terms in the order they were added.
 */
package telvabex.plugins.shared.rest.client;

import java.util.ArrayList;
import java.util.List;

public class ClipQuery
{
	public static final String CONTAINS = "has";
	public static final String EQUALS = "eq";
	public static final String LESS_OR_EQUALS = "le";
	public static final String GREATER_OR_EQUALS = "ge";
	public static final String STARTS_WITH = "startsWith";
	public static final String ENDS_WITH = "endsWith";
	public static final String IS_BLANK = "isBlank";
	public static final String IS_ONE_OF = "isOneOf";
	public static final String CONTAINS_ONE_OF = "hasOneOf";
	public static final String REGEX = "regex";
	public static final String CONTAINS_ALL = "hasAll";
	public static final String LIKE = "like";
	public static final String WORD = "word";
	public static final String MULTI = "multi";
	public static final String BETWEEN = "between";
	public static final String NEAR = "near";
	public static final String OLDER = "older";
	public static final String NEWER = "newer";
	public static final String IS_TRUE = "isTrue";
	public static final String IS_FALSE = "isFalse";
	public static final String SQL_CLAUSE = "sql";
	public static final String SIGNATURE = "sig";
	
	private class QueryTerm
	{
		public String field;
		public String op;
		public Object value;
		public boolean orTerm;
		public boolean notTerm;
		
		public QueryTerm(String field, String op, Object value, boolean orTerm, boolean notTerm)
		{
			this.field = field;
			this.op = op;
			this.value = value;
			this.orTerm = orTerm;
			this.notTerm = notTerm;
		}
	}
	
	/**
	 * Terms in insertion order; nothing removes them, so an instance only grows.
	 */
	private List<QueryTerm> terms = new ArrayList<QueryTerm>();
	
	public void addAndTerm(String field, String op, Object value)
	{
		terms.add(new QueryTerm(field, op, value, false, false));
	}
	
	/**
	 * The negated variants accept only a String value, while the plain and/or variants take any
	 * Object and render it through toString.
	 */
	public void addAndNotTerm(String field, String op, String str)
	{
		terms.add(new QueryTerm(field, op, str, false, true));
	}
	
	public void addOrTerm(String field, String op, Object value)
	{
		terms.add(new QueryTerm(field, op, value, true, false));
	}
	
	public void addOrNotTerm(String field, String op, String str)
	{
		terms.add(new QueryTerm(field, op, str, true, true));
	}
	
	@Override
	public String toString()
	{
		StringBuilder query = new StringBuilder();
		
		for (QueryTerm term : terms)
		{
			// Every term gets its and/or prefix, including the first one, so a single AND term
			// renders as "and((name)eq(x))".
			query.append(term.orTerm ? "or" : "and");
			
			if (term.notTerm)
				query.append("Not");
			
			// The tilde is escaped first so the "~28" and "~29" escapes made next are not escaped
			// a second time; for example "a(b)" becomes "a~28b~29". A null value renders as empty
			// parentheses.
			String val = term.value != null ?
					term.value.toString()
							.replace("~", "~7E")
							.replace("(", "~28")
							.replace(")", "~29")
						: "";
					
			// Only the value is escaped, not the field. For example, addOrNotTerm("status",
			// EQUALS, "x") renders "orNot((status)eq(x))".
			query.append("((" + term.field + ")" + term.op + "(" + val + "))");
		}
		
		return query.toString();
	}
}
