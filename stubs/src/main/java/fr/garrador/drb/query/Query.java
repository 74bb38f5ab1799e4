/*
 * Small working replacement for the product-tree library's query engine. It is not a general
 * XQuery engine: it evaluates the forms that the inspectors write, relative to an item: path steps
 * (a name, "*", "..", "@name"), predicates (a position, a comparison with "=", a function call),
 * let, for, where and return, a parenthesised comma sequence, variables, and the functions
 * fn:data (or data), fn:name and fn:matches.
 */
package fr.garrador.drb.query;

import fr.garrador.drb.DrbItem;
import fr.garrador.drb.DrbNode;
import fr.garrador.drb.DrbSequence;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Query
{
	/**
	 * Only single-quoted string literals form one token here. XQuery also accepts double-quoted
	 * ones, which this pattern splits into a lone quote and separate words.
	 */
	private static final Pattern TOKEN = Pattern.compile("\\s*('[^']*'|\\.\\.|:=|[\\w$][\\w.:\\-]*|\\S)");

	/** An item standing for a string value, such as an attribute or what fn:data gives. */
	private record Value(String name, String value) implements DrbItem
	{
		@Override
		public int getItemType()
		{
			return 2;
		}

		@Override
		public String getName()
		{
			return name;
		}

		@Override
		public String getValue()
		{
			return value;
		}
	}

	/** A boolean is a sequence: true is one item, false is empty. */
	private static final List<DrbItem> TRUE = List.of(new Value("boolean", "true"));

	private interface Expression
	{
		List<DrbItem> evaluate(DrbItem context, Map<String, List<DrbItem>> variables);
	}

	private final String query;
	private final List<String> tokens = new ArrayList<String>();
	private int position = 0;
	private final Expression expression;

	public Query(String query)
	{
		this.query = query;
		Matcher matcher = TOKEN.matcher(query);
		while (matcher.find())
			tokens.add(matcher.group(1));
		expression = parseExpression();
		if (position < tokens.size())
			throw error("unexpected \"" + peek() + "\"");
	}

	public DrbSequence evaluate(DrbItem item)
	{
		return new DrbSequence(expression.evaluate(item, new HashMap<String, List<DrbItem>>()));
	}

	private IllegalArgumentException error(String what)
	{
		return new IllegalArgumentException("Query \"" + query + "\": " + what);
	}

	private String peek()
	{
		return position < tokens.size() ? tokens.get(position) : "";
	}

	private String next()
	{
		String token = peek();
		position++;
		return token;
	}

	private void expect(String token)
	{
		if (!next().equals(token))
			throw error("\"" + token + "\" expected");
	}

	private Expression parseExpression()
	{
		if (peek().equals("let") || peek().equals("for"))
		{
			boolean let = next().equals("let");
			String variable = next();
			expect(let ? ":=" : "in");
			Expression binding = parseExpression();
			Expression where = null;
			if (peek().equals("where"))
			{
				next();
				where = parseExpression();
			}
			expect("return");
			Expression filter = where;
			Expression body = parseExpression();
			return (context, variables) ->
			{
				List<DrbItem> bound = binding.evaluate(context, variables);
				List<List<DrbItem>> values = let ? List.of(bound) : bound.stream().map(List::of).toList();
				List<DrbItem> result = new ArrayList<DrbItem>();
				for (List<DrbItem> value : values)
				{
					Map<String, List<DrbItem>> scope = new HashMap<String, List<DrbItem>>(variables);
					scope.put(variable, value);
					if (filter == null || !filter.evaluate(context, scope).isEmpty())
						result.addAll(body.evaluate(context, scope));
				}
				return result;
			};
		}
		Expression left = parsePath();
		if (!peek().equals("="))
			return left;
		next();
		Expression right = parsePath();
		return (context, variables) ->
		{
			for (DrbItem left_item : left.evaluate(context, variables))
				for (DrbItem right_item : right.evaluate(context, variables))
					if (Objects.equals(left_item.getValue(), right_item.getValue()))
						return TRUE;
			return List.of();
		};
	}

	private Expression parsePath()
	{
		Expression path = parseStep();
		while (peek().equals("/"))
		{
			next();
			Expression first = path;
			Expression step = parseStep();
			path = (context, variables) ->
			{
				List<DrbItem> result = new ArrayList<DrbItem>();
				for (DrbItem item : first.evaluate(context, variables))
					result.addAll(step.evaluate(item, variables));
				return result;
			};
		}
		return path;
	}

	private Expression parseStep()
	{
		Expression step = parsePrimary();
		while (peek().equals("["))
		{
			next();
			Expression items = step;
			if (peek().matches("\\d+"))
			{
				int index = Integer.parseInt(next()) - 1;
				step = (context, variables) ->
				{
					List<DrbItem> all = items.evaluate(context, variables);
					return index >= 0 && index < all.size() ? List.of(all.get(index)) : List.of();
				};
			}
			else
			{
				Expression predicate = parseExpression();
				step = (context, variables) -> items.evaluate(context, variables).stream()
						.filter(item -> !predicate.evaluate(item, variables).isEmpty()).toList();
			}
			expect("]");
		}
		return step;
	}

	private List<Expression> parseArguments()
	{
		List<Expression> arguments = new ArrayList<Expression>();
		String separator = peek().equals(")") ? next() : ",";
		while (separator.equals(","))
		{
			arguments.add(parseExpression());
			separator = next();
		}
		if (!separator.equals(")"))
			throw error("\")\" expected");
		return arguments;
	}

	private Expression parsePrimary()
	{
		String token = next();
		if (token.isEmpty())
			throw error("unexpected end");
		if (token.equals("(") || peek().equals("("))
		{
			if (!token.equals("("))
				next();
			List<Expression> arguments = parseArguments();
			switch (token.replaceFirst("^fn:", ""))
			{
			case "(":
				return (context, variables) ->
				{
					List<DrbItem> result = new ArrayList<DrbItem>();
					for (Expression argument : arguments)
						result.addAll(argument.evaluate(context, variables));
					return result;
				};
			case "name":
				// Here fn:name ignores any argument and gives the context item's own name, which
				// for XML elements is the local name. In XQuery, fn:name($node) names its
				// argument, prefix included.
				return (context, variables) -> List.of(new Value("name", context.getName()));
			case "data":
				return (context, variables) -> arguments.get(0).evaluate(context, variables).stream()
						.map(item -> (DrbItem)new Value(item.getName(), item.getValue())).toList();
			case "matches":
				return (context, variables) ->
				{
					// Only the first input item is tested here, and the pattern is a Java regex
					// searched anywhere in it. XQuery fn:matches raises a type error on more than
					// one item and uses its own regex dialect.
					List<DrbItem> input = arguments.get(0).evaluate(context, variables);
					String pattern = arguments.get(1).evaluate(context, variables).get(0).getValue();
					return !input.isEmpty() && input.get(0).getValue() != null
							&& Pattern.compile(pattern).matcher(input.get(0).getValue()).find() ? TRUE : List.of();
				};
			default:
				throw error("unknown function " + token);
			}
		}
		if (token.startsWith("'"))
		{
			List<DrbItem> literal = List.of(new Value("string", token.substring(1, token.length() - 1)));
			return (context, variables) -> literal;
		}
		if (token.startsWith("$"))
			return (context, variables) -> variables.getOrDefault(token, List.of());
		if (token.equals(".."))
			return (context, variables) -> context instanceof DrbNode && ((DrbNode)context).getParent() != null
					? List.of(((DrbNode)context).getParent()) : List.of();
		if (token.equals("@"))
		{
			String name = next();
			return (context, variables) -> context instanceof DrbNode && ((DrbNode)context).getAttribute(name) != null
					? List.of(new Value(name, ((DrbNode)context).getAttribute(name))) : List.of();
		}
		return (context, variables) ->
		{
			List<DrbItem> result = new ArrayList<DrbItem>();
			for (int index = 0; context instanceof DrbNode && index < ((DrbNode)context).getChildrenCount(); index++)
			{
				DrbNode child = ((DrbNode)context).getChildAt(index);
				if (token.equals("*") || token.equals(child.getName()))
					result.add(child);
			}
			return result;
		};
	}
}
