/*
 * Thin Lexer subclass of the Yylex scanner that only forwards a Reader or InputStream to the base
 * constructor.
 */
package kd.bos.formula.excel;

import java.io.InputStream;
import java.io.Reader;

/**
 * 词法分析
 *
 */
public class Lexer extends Yylex {

	public Lexer(Reader reader) {
		super(reader);
	}

	public Lexer(InputStream instream) {
		super(instream);
	}

}
