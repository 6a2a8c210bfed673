/*
 * Tokens of the formula language, the source of the generated scanner kd.bos.formula.excel.Yylex
 * (jflex-maven-plugin, generate-sources), which Lexer extends. Token kinds are those of sym.java;
 * each token carries its text (numbers their Long or Double value, strings their unquoted text)
 * and its character offsets. Keywords are case-insensitive.
 */
package kd.bos.formula.excel;

import java_cup.runtime.Symbol;

%%

%public
%cup
%char
%unicode
%caseless

%{
    public Yylex(java.io.InputStream in) {
        this(new java.io.InputStreamReader(in));
    }

    private Symbol symbol(int type, Object value) {
        return new Symbol(type, (int) yychar, (int) yychar + yylength(), value);
    }

    private Symbol symbol(int type) {
        return symbol(type, yytext());
    }

    // the text between the quotes, a doubled quote standing for one
    private String unquote(char quote) {
        String s = yytext();
        return s.substring(1, s.length() - 1).replace("" + quote + quote, "" + quote);
    }
%}

WS = [ \t\f\r\n]
DIGITS = [0-9]+
EXP = [eE][+-]?{DIGITS}

%%

"and"                               { return symbol(sym.AND); }
"or"                                { return symbol(sym.OR); }
"xor"                               { return symbol(sym.XOR); }
"not" {WS}+ "in" / [^[:jletterdigit:]] { return symbol(sym.NOTIN); }
"not"                               { return symbol(sym.NOT); }
"as"                                { return symbol(sym.AS); }
"in"                                { return symbol(sym.IN); }
"like"                              { return symbol(sym.LIKE); }
"true"                              { return symbol(sym.TRUE); }
"false"                             { return symbol(sym.FALSE); }
"null"                              { return symbol(sym.NULL); }

"*"                                 { return symbol(sym.ASTERISK); }
"%"                                 { return symbol(sym.MOD); }
":"                                 { return symbol(sym.COLON); }
"?"                                 { return symbol(sym.QUESTION); }
";"                                 { return symbol(sym.SIMICOLON); }
","                                 { return symbol(sym.COMMA); }
"&"                                 { return symbol(sym.CONCAT); }
"."                                 { return symbol(sym.DOT); }
"="                                 { return symbol(sym.EQ); }
">="                                { return symbol(sym.GE); }
">"                                 { return symbol(sym.GT); }
"{"                                 { return symbol(sym.LBRACE); }
"<="                                { return symbol(sym.LE); }
"("                                 { return symbol(sym.LPAREN); }
"<"                                 { return symbol(sym.LT); }
"-"                                 { return symbol(sym.MINUS); }
"<>"                                { return symbol(sym.NE); }
"!="                                { return symbol(sym.NE2); }
"+"                                 { return symbol(sym.PLUS); }
"}"                                 { return symbol(sym.RBRACE); }
")"                                 { return symbol(sym.RPAREN); }
"/"                                 { return symbol(sym.SOLIDUS); }

{DIGITS}                            { return symbol(sym.INTEGER, Long.valueOf(yytext())); }
{DIGITS} "." {DIGITS} {EXP}? | "." {DIGITS} {EXP}? | {DIGITS} {EXP}
                                    { return symbol(sym.NUMBER, Double.valueOf(yytext())); }

[:jletter:] [:jletterdigit:]*       { return symbol(sym.ID); }
"[" [^\]]* "]"                      { return symbol(sym.QUOTED_ID); }
\" ([^\"] | \"\")* \"               { return symbol(sym.STRING, unquote('"')); }
' ([^'] | '')* '                    { return symbol(sym.STRING, unquote('\'')); }

{WS}+                               { }
[^]                                 { return symbol(sym.UNKNOWN); }
