/*
 * Recursive-descent parser over the fields string, with one cursor pos that every helper advances.
 * parse resets the cursor, builds an unnamed root and lets parseSteps attach the element steps.
 * Filters go through parseOr, parseAnd and parsePrimary, so and binds tighter than or. Whitespace
 * is skipped before each token, and any text left after the steps is an error.
 */
package com.ibm.team.integration.reporting.common.xpath;

import com.ibm.team.integration.reporting.common.xpath.interfaces.ILogicalOperator.LogicalOperator;
import com.ibm.team.integration.reporting.common.xpath.interfaces.IPropertyType.XMLPropertyGenerationType;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses the "fields" parameter of a data service request, an XPath-like selection of the result
 * elements with optional filters, for example
 * {@code results/result[owner='bob' and (priority>='2' or @type!='defect')]/(title|owner)}.
 * <ul>
 * <li>steps are separated by '/'; {@code (a|b)} selects several steps at one level;</li>
 * <li>a step may have a filter in brackets: comparisons {@code field op value} with the operators
 * = != &lt; &lt;= &gt; &gt;= =~, joined by and/or and grouped with parentheses; a field written
 * {@code @name} is an XML attribute;</li>
 * <li>values are quoted with ' or " (a doubled quote stands for itself) or are single words.</li>
 * </ul>
 * The result is an element without a name whose nested elements are the first steps.
 */
public class FieldsParameterParser
{
	private final String text;
	private int pos;

	public FieldsParameterParser(String fields)
	{
		// A null fields value parses like empty text and yields a root with no nested elements.
		this.text = fields == null ? "" : fields; //$NON-NLS-1$
	}

	public XPathElement parse() throws XPathException
	{
		pos = 0;
		XPathElement root = new XPathElement(""); //$NON-NLS-1$
		skipSpaces();
		if (pos < text.length())
		{
			parseSteps(root);
		}
		skipSpaces();
		if (pos < text.length())
		{
			throw unexpected();
		}
		return root;
	}

	private void parseSteps(XPathElement parent) throws XPathException
	{
		skipSpaces();
		// A parenthesised group adds each alternative as a sibling under the same parent, so
		// (title|owner) gives two nested elements at one level.
		if (peek() == '(')
		{
			pos++;
			do
			{
				parseSteps(parent);
				skipSpaces();
			} while (consume('|'));
			expect(')');
			return;
		}
		XPathElement element = new XPathElement(readName());
		skipSpaces();
		if (consume('['))
		{
			element.setFilterCondition(parseOr());
			expect(']');
		}
		parent.addNestedElement(element);
		skipSpaces();
		// A slash makes the following steps children of this element, so the tree grows one level
		// per step.
		if (consume('/'))
		{
			parseSteps(element);
		}
	}

	private XPathCondition parseOr() throws XPathException
	{
		List<XPathCondition> operands = new ArrayList<XPathCondition>();
		operands.add(parseAnd());
		while (consumeKeyword("or")) //$NON-NLS-1$
		{
			operands.add(parseAnd());
		}
		// Example: a='1' or b='2' and c='3' becomes OR(a='1', AND(b='2', c='3')).
		return group(LogicalOperator.OR, operands);
	}

	private XPathCondition parseAnd() throws XPathException
	{
		List<XPathCondition> operands = new ArrayList<XPathCondition>();
		operands.add(parsePrimary());
		while (consumeKeyword("and")) //$NON-NLS-1$
		{
			operands.add(parsePrimary());
		}
		return group(LogicalOperator.AND, operands);
	}

	private static XPathCondition group(LogicalOperator operator, List<XPathCondition> operands)
	{
		// A lone operand is returned unwrapped, so no single-member groups are created and a plain
		// comparison stays a relational node.
		if (operands.size() == 1)
		{
			return operands.get(0);
		}
		XPathLogicalOperator logical = new XPathLogicalOperator(operator);
		for (XPathCondition operand : operands)
		{
			logical.addCondition(operand);
		}
		return logical;
	}

	private XPathCondition parsePrimary() throws XPathException
	{
		skipSpaces();
		if (consume('('))
		{
			XPathCondition condition = parseOr();
			expect(')');
			return condition;
		}
		XMLPropertyGenerationType generationType = XMLPropertyGenerationType.ChildElement;
		if (consume('@'))
		{
			generationType = XMLPropertyGenerationType.XMLAttribute;
		}
		StringBuilder field = new StringBuilder(readName());
		// A filter field may itself be a path such as owner/name; a space before a slash ends the
		// field, because peek does not skip whitespace.
		while (peek() == '/')
		{
			pos++;
			field.append('/').append(readName());
		}
		skipSpaces();
		int start = pos;
		// The operator is the longest run of =!<>~ characters, so >= and =~ are read whole;
		// XPathRelationalOperator.parseString interprets the run.
		while (pos < text.length() && "=!<>~".indexOf(text.charAt(pos)) >= 0) //$NON-NLS-1$
		{
			pos++;
		}
		if (start == pos)
		{
			throw unexpected();
		}
		String operator = text.substring(start, pos);
		return new XPathRelationalOperator(field.toString(), generationType, XPathRelationalOperator.parseString(operator), readValue());
	}

	private String readValue() throws XPathException
	{
		skipSpaces();
		char quote = peek();
		if (quote == '\'' || quote == '"')
		{
			pos++;
			StringBuilder value = new StringBuilder();
			while (true)
			{
				if (pos >= text.length())
				{
					throw new XPathException("FieldsParameterParser_UNEXPECTED_END", text); //$NON-NLS-1$
				}
				char c = text.charAt(pos++);
				// In a quoted value a doubled quote stands for one quote: 'it''s' reads as it's.
				if (c == quote)
				{
					if (peek() != quote)
					{
						return value.toString();
					}
					pos++;
				}
				value.append(c);
			}
		}
		int start = pos;
		// An unquoted value ends at whitespace, ] or ), so it cannot contain those characters.
		while (pos < text.length() && !Character.isWhitespace(text.charAt(pos)) && "])".indexOf(text.charAt(pos)) < 0) //$NON-NLS-1$
		{
			pos++;
		}
		if (start == pos)
		{
			throw unexpected();
		}
		return text.substring(start, pos);
	}

	private String readName() throws XPathException
	{
		skipSpaces();
		int start = pos;
		while (pos < text.length())
		{
			char c = text.charAt(pos);
			if (!(Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == ':' || c == '*'))
			{
				break;
			}
			pos++;
		}
		if (start == pos)
		{
			throw unexpected();
		}
		return text.substring(start, pos);
	}

	private boolean consumeKeyword(String keyword)
	{
		skipSpaces();
		int end = pos + keyword.length();
		// Keywords match in any case but must not run into a letter or digit, so "orange" is not
		// read as or.
		if (end <= text.length() && text.regionMatches(true, pos, keyword, 0, keyword.length())
				&& (end == text.length() || !Character.isLetterOrDigit(text.charAt(end))))
		{
			pos = end;
			return true;
		}
		return false;
	}

	private boolean consume(char c)
	{
		skipSpaces();
		if (peek() == c)
		{
			pos++;
			return true;
		}
		return false;
	}

	private void expect(char c) throws XPathException
	{
		if (!consume(c))
		{
			throw unexpected();
		}
	}

	private char peek()
	{
		// At the end of the text this returns the zero character, which matches none of the
		// characters the parser looks for.
		return pos < text.length() ? text.charAt(pos) : 0;
	}

	private void skipSpaces()
	{
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
		{
			pos++;
		}
	}

	private XPathException unexpected()
	{
		if (pos >= text.length())
		{
			return new XPathException("FieldsParameterParser_UNEXPECTED_END", text); //$NON-NLS-1$
		}
		// The reported position is one-based.
		return new XPathException("FieldsParameterParser_UNEXPECTED_CHARACTER", String.valueOf(text.charAt(pos)), Integer.toString(pos + 1), text); //$NON-NLS-1$
	}
}
