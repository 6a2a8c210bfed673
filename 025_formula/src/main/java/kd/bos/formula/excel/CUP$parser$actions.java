/*
 * Turns each grammar reduction reported by a java_cup LR parser into a semantic value, building an
 * expression tree from the bottom up. The parser calls the action method with a production number
 * and its symbol stack. Each case reads the right-hand-side values from fixed offsets below the
 * top and builds a node such as a BinaryExpr, UnaryExpr, FunCall, Literal or CompoundId. It then
 * wraps that node in a new Symbol tagged with the non-terminal id and the source span of the whole
 * production. A node returned here is later read back off the stack as an operand of an enclosing
 * production, so the tree grows one reduction at a time. Case 0 ends the parse and hands back the
 * finished root expression.
 */
package kd.bos.formula.excel;

import java.util.ArrayList;
import java.util.Stack;

import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

class CUP$parser$actions {
   /**
    * Parser supplied at construction. Inside the action method, the lr_parser parameter of the
    * same name hides this field, so that method works through its argument.
    */
   private final parser parser;

   CUP$parser$actions(parser parser) {
      this.parser = parser;
   }

   // Runs the semantic action of the reduced production and returns the resulting non-terminal symbol.
   public final Symbol CUP$parser$do_action(int act_num, lr_parser parser, Stack stack, int top) throws Exception {
      // For a production with n right-hand symbols, the leftmost sits at top-(n-1) and the
      // rightmost at top-0. A three-symbol rule such as the one in case 6 therefore reads its
      // operands from top-2 and top-0 and leaves the middle symbol at top-1 unread. Apart from the
      // empty case 47, each new Symbol takes its left position from the leftmost right-hand symbol
      // and its right position from top-0, so a node's span covers all of the text its production
      // matched.
      switch(act_num) {
      case 0: {
         Object RESULT = null;
         int start_valleft = ((Symbol)stack.elementAt(top - 1)).left;
         int start_valright = ((Symbol)stack.elementAt(top - 1)).right;
         // The start rule has two right-hand symbols. Its value comes from the first one at top-1,
         // while the span still runs to the right edge of top-0.
         Expr start_val = (Expr)((Symbol)stack.elementAt(top - 1)).value;
         RESULT = start_val;
         // Id 0 marks the finished start symbol. Its value is the root Expr that the caller of the
         // parse receives.
         Symbol result = new Symbol(0, ((Symbol)stack.elementAt(top - 1)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         // Tells the lr_parser to leave its parse loop once this reduction returns; without this
         // call the parser would keep consuming symbols after the start rule matched.
         parser.done_parsing();
         return result;
      }
      case 1: {
         CompoundId RESULT;
         RESULT = null;
         int ileft = ((Symbol)stack.elementAt(top - 0)).left;
         int iright = ((Symbol)stack.elementAt(top - 0)).right;
         String i = (String)((Symbol)stack.elementAt(top - 0)).value;
         // A single string starts a new CompoundId under non-terminal 11. Later case 2 reductions
         // grow this same object.
         RESULT = new CompoundId(i);
         Symbol id_long = new Symbol(11, ((Symbol)stack.elementAt(top - 0)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return id_long;
      }
      case 2: {
         CompoundId RESULT;
         RESULT = null;
         int hdleft = ((Symbol)stack.elementAt(top - 2)).left;
         int hdright = ((Symbol)stack.elementAt(top - 2)).right;
         CompoundId hd = (CompoundId)((Symbol)stack.elementAt(top - 2)).value;
         int tlleft = ((Symbol)stack.elementAt(top - 0)).left;
         int tlright = ((Symbol)stack.elementAt(top - 0)).right;
         String tl = (String)((Symbol)stack.elementAt(top - 0)).value;
         // Extends the CompoundId already on the stack in place rather than copying it. For a
         // chain of three parts, the object built by case 1 receives two appends, one per case 2
         // reduction, in left-to-right order. The middle symbol at top-1 is not read.
         hd.append(tl);
         RESULT = hd;
         Symbol result = new Symbol(11, ((Symbol)stack.elementAt(top - 2)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 3: {
         String RESULT;
         RESULT = null;
         int xleft = ((Symbol)stack.elementAt(top - 0)).left;
         int xright = ((Symbol)stack.elementAt(top - 0)).right;
         String x = (String)((Symbol)stack.elementAt(top - 0)).value;
         // Cases 3 and 4 are two alternatives for non-terminal 12. Both forward their token's
         // string unchanged, so a rule that uses id 12 cannot tell which alternative matched.
         RESULT = x;
         Symbol result = new Symbol(12, ((Symbol)stack.elementAt(top - 0)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 4: {
         String RESULT;
         RESULT = null;
         int yleft = ((Symbol)stack.elementAt(top - 0)).left;
         int yright = ((Symbol)stack.elementAt(top - 0)).right;
         String y = (String)((Symbol)stack.elementAt(top - 0)).value;
         RESULT = y;
         Symbol result = new Symbol(12, ((Symbol)stack.elementAt(top - 0)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 5: {
         Expr RESULT;
         RESULT = null;
         int tleft = ((Symbol)stack.elementAt(top - 0)).left;
         int tright = ((Symbol)stack.elementAt(top - 0)).right;
         Expr t = (Expr)((Symbol)stack.elementAt(top - 0)).value;
         // Forwards a single operand unchanged and relabels it as non-terminal 3. Cases 10, 12,
         // 14, 24, 28 and 32 do the same for ids 4, 5, 6, 7, 8 and 9. This is how an operand moves
         // from one operator tier to the next without gaining an extra node.
         RESULT = t;
         Symbol result = new Symbol(3, ((Symbol)stack.elementAt(top - 0)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 6: {
         Expr RESULT;
         RESULT = null;
         int xleft = ((Symbol)stack.elementAt(top - 2)).left;
         int xright = ((Symbol)stack.elementAt(top - 2)).right;
         Expr x = (Expr)((Symbol)stack.elementAt(top - 2)).value;
         int yleft = ((Symbol)stack.elementAt(top - 0)).left;
         int yright = ((Symbol)stack.elementAt(top - 0)).right;
         Expr y = (Expr)((Symbol)stack.elementAt(top - 0)).value;
         // Left operand x comes from top-2 and right operand y from top-0. The symbol at top-1 is
         // not read; the production number alone selects OR.
         RESULT = new BinaryExpr(Operator.OR, x, y);
         Symbol expr = new Symbol(3, ((Symbol)stack.elementAt(top - 2)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return expr;
      }
      case 7: {
         Expr RESULT;
         RESULT = null;
         int xleft = ((Symbol)stack.elementAt(top - 2)).left;
         int xright = ((Symbol)stack.elementAt(top - 2)).right;
         Expr x = (Expr)((Symbol)stack.elementAt(top - 2)).value;
         int yleft = ((Symbol)stack.elementAt(top - 0)).left;
         int yright = ((Symbol)stack.elementAt(top - 0)).right;
         Expr y = (Expr)((Symbol)stack.elementAt(top - 0)).value;
         // XOR builds the same non-terminal 3 as OR in case 6, so the two share one tier and
         // differ only in the Operator constant.
         RESULT = new BinaryExpr(Operator.XOR, x, y);
         Symbol result = new Symbol(3, ((Symbol)stack.elementAt(top - 2)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 8: {
         Expr RESULT;
         RESULT = null;
         int xleft = ((Symbol)stack.elementAt(top - 1)).left;
         int xright = ((Symbol)stack.elementAt(top - 1)).right;
         Expr x = (Expr)((Symbol)stack.elementAt(top - 1)).value;
         int yleft = ((Symbol)stack.elementAt(top - 0)).left;
         int yright = ((Symbol)stack.elementAt(top - 0)).right;
         String y = (String)((Symbol)stack.elementAt(top - 0)).value;
         // This form has only two right-hand symbols, an expression followed directly by a string.
         // That is why x is at top-1 here and not at top-2.
         RESULT = new NamedExpr(x, y);
         Symbol expr = new Symbol(3, ((Symbol)stack.elementAt(top - 1)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return expr;
      }
      case 9: {
         Expr RESULT;
         RESULT = null;
         int xleft = ((Symbol)stack.elementAt(top - 2)).left;
         int xright = ((Symbol)stack.elementAt(top - 2)).right;
         Expr x = (Expr)((Symbol)stack.elementAt(top - 2)).value;
         int yleft = ((Symbol)stack.elementAt(top - 0)).left;
         int yright = ((Symbol)stack.elementAt(top - 0)).right;
         String y = (String)((Symbol)stack.elementAt(top - 0)).value;
         // Three-symbol form of case 8. The middle symbol is not read, and the extra true argument
         // lets NamedExpr record that this production matched rather than the two-symbol one.
         RESULT = new NamedExpr(x, y, true);
         Symbol result = new Symbol(3, ((Symbol)stack.elementAt(top - 2)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 10: {
         Expr RESULT;
         RESULT = null;
         int tleft = ((Symbol)stack.elementAt(top - 0)).left;
         int tright = ((Symbol)stack.elementAt(top - 0)).right;
         Expr t = (Expr)((Symbol)stack.elementAt(top - 0)).value;
         RESULT = t;
         Symbol result = new Symbol(4, ((Symbol)stack.elementAt(top - 0)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 11: {
         Expr RESULT;
         RESULT = null;
         int xleft = ((Symbol)stack.elementAt(top - 2)).left;
         int xright = ((Symbol)stack.elementAt(top - 2)).right;
         Expr x = (Expr)((Symbol)stack.elementAt(top - 2)).value;
         int yleft = ((Symbol)stack.elementAt(top - 0)).left;
         int yright = ((Symbol)stack.elementAt(top - 0)).right;
         Expr y = (Expr)((Symbol)stack.elementAt(top - 0)).value;
         // AND builds non-terminal 4, one id above OR and XOR, with the same x-at-top-2,
         // y-at-top-0 layout.
         RESULT = new BinaryExpr(Operator.AND, x, y);
         Symbol result = new Symbol(4, ((Symbol)stack.elementAt(top - 2)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 12: {
         Expr RESULT;
         RESULT = null;
         int tleft = ((Symbol)stack.elementAt(top - 0)).left;
         int tright = ((Symbol)stack.elementAt(top - 0)).right;
         Expr t = (Expr)((Symbol)stack.elementAt(top - 0)).value;
         RESULT = t;
         Symbol result = new Symbol(5, ((Symbol)stack.elementAt(top - 0)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 13: {
         Expr RESULT;
         RESULT = null;
         int pleft = ((Symbol)stack.elementAt(top - 0)).left;
         int pright = ((Symbol)stack.elementAt(top - 0)).right;
         Expr p = (Expr)((Symbol)stack.elementAt(top - 0)).value;
         // Prefix form: the operand is at top-0. The span starts at top-1, so the node's position
         // includes the symbol in front of the operand.
         RESULT = new UnaryExpr(Operator.NOT, p);
         // Result id 5 is the same id as the pass-through in case 12, so a NOT node can stand
         // wherever a plain id-5 operand can.
         Symbol result = new Symbol(5, ((Symbol)stack.elementAt(top - 1)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 14: {
         Expr RESULT;
         RESULT = null;
         int tleft = ((Symbol)stack.elementAt(top - 0)).left;
         int tright = ((Symbol)stack.elementAt(top - 0)).right;
         Expr t = (Expr)((Symbol)stack.elementAt(top - 0)).value;
         RESULT = t;
         Symbol result = new Symbol(6, ((Symbol)stack.elementAt(top - 0)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 15: {
         Expr RESULT;
         RESULT = null;
         int xleft = ((Symbol)stack.elementAt(top - 2)).left;
         int xright = ((Symbol)stack.elementAt(top - 2)).right;
         Expr x = (Expr)((Symbol)stack.elementAt(top - 2)).value;
         int yleft = ((Symbol)stack.elementAt(top - 0)).left;
         int yright = ((Symbol)stack.elementAt(top - 0)).right;
         Expr y = (Expr)((Symbol)stack.elementAt(top - 0)).value;
         // Cases 15 to 22 all build non-terminal 6 with x from top-2 and y from top-0. They differ
         // only by Operator: EQ, GE, GT, LE, LT, NE, NE2 and LIKE.
         RESULT = new BinaryExpr(Operator.EQ, x, y);
         Symbol result = new Symbol(6, ((Symbol)stack.elementAt(top - 2)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 16: {
         Expr RESULT;
         RESULT = null;
         int xleft = ((Symbol)stack.elementAt(top - 2)).left;
         int xright = ((Symbol)stack.elementAt(top - 2)).right;
         Expr x = (Expr)((Symbol)stack.elementAt(top - 2)).value;
         int yleft = ((Symbol)stack.elementAt(top - 0)).left;
         int yright = ((Symbol)stack.elementAt(top - 0)).right;
         Expr y = (Expr)((Symbol)stack.elementAt(top - 0)).value;
         RESULT = new BinaryExpr(Operator.GE, x, y);
         Symbol result = new Symbol(6, ((Symbol)stack.elementAt(top - 2)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 17: {
         Expr RESULT;
         RESULT = null;
         int xleft = ((Symbol)stack.elementAt(top - 2)).left;
         int xright = ((Symbol)stack.elementAt(top - 2)).right;
         Expr x = (Expr)((Symbol)stack.elementAt(top - 2)).value;
         int yleft = ((Symbol)stack.elementAt(top - 0)).left;
         int yright = ((Symbol)stack.elementAt(top - 0)).right;
         Expr y = (Expr)((Symbol)stack.elementAt(top - 0)).value;
         RESULT = new BinaryExpr(Operator.GT, x, y);
         Symbol result = new Symbol(6, ((Symbol)stack.elementAt(top - 2)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 18: {
         Expr RESULT;
         RESULT = null;
         int xleft = ((Symbol)stack.elementAt(top - 2)).left;
         int xright = ((Symbol)stack.elementAt(top - 2)).right;
         Expr x = (Expr)((Symbol)stack.elementAt(top - 2)).value;
         int yleft = ((Symbol)stack.elementAt(top - 0)).left;
         int yright = ((Symbol)stack.elementAt(top - 0)).right;
         Expr y = (Expr)((Symbol)stack.elementAt(top - 0)).value;
         RESULT = new BinaryExpr(Operator.LE, x, y);
         Symbol result = new Symbol(6, ((Symbol)stack.elementAt(top - 2)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 19: {
         Expr RESULT;
         RESULT = null;
         int xleft = ((Symbol)stack.elementAt(top - 2)).left;
         int xright = ((Symbol)stack.elementAt(top - 2)).right;
         Expr x = (Expr)((Symbol)stack.elementAt(top - 2)).value;
         int yleft = ((Symbol)stack.elementAt(top - 0)).left;
         int yright = ((Symbol)stack.elementAt(top - 0)).right;
         Expr y = (Expr)((Symbol)stack.elementAt(top - 0)).value;
         RESULT = new BinaryExpr(Operator.LT, x, y);
         Symbol result = new Symbol(6, ((Symbol)stack.elementAt(top - 2)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 20: {
         Expr RESULT;
         RESULT = null;
         int xleft = ((Symbol)stack.elementAt(top - 2)).left;
         int xright = ((Symbol)stack.elementAt(top - 2)).right;
         Expr x = (Expr)((Symbol)stack.elementAt(top - 2)).value;
         int yleft = ((Symbol)stack.elementAt(top - 0)).left;
         int yright = ((Symbol)stack.elementAt(top - 0)).right;
         Expr y = (Expr)((Symbol)stack.elementAt(top - 0)).value;
         RESULT = new BinaryExpr(Operator.NE, x, y);
         Symbol result = new Symbol(6, ((Symbol)stack.elementAt(top - 2)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 21: {
         Expr RESULT;
         RESULT = null;
         int xleft = ((Symbol)stack.elementAt(top - 2)).left;
         int xright = ((Symbol)stack.elementAt(top - 2)).right;
         Expr x = (Expr)((Symbol)stack.elementAt(top - 2)).value;
         int yleft = ((Symbol)stack.elementAt(top - 0)).left;
         int yright = ((Symbol)stack.elementAt(top - 0)).right;
         Expr y = (Expr)((Symbol)stack.elementAt(top - 0)).value;
         // NE2 is kept as its own constant rather than being folded into NE, so the tree records
         // which of the two productions matched.
         RESULT = new BinaryExpr(Operator.NE2, x, y);
         Symbol result = new Symbol(6, ((Symbol)stack.elementAt(top - 2)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 22: {
         Expr RESULT;
         RESULT = null;
         int xleft = ((Symbol)stack.elementAt(top - 2)).left;
         int xright = ((Symbol)stack.elementAt(top - 2)).right;
         Expr x = (Expr)((Symbol)stack.elementAt(top - 2)).value;
         int yleft = ((Symbol)stack.elementAt(top - 0)).left;
         int yright = ((Symbol)stack.elementAt(top - 0)).right;
         Expr y = (Expr)((Symbol)stack.elementAt(top - 0)).value;
         RESULT = new BinaryExpr(Operator.LIKE, x, y);
         Symbol result = new Symbol(6, ((Symbol)stack.elementAt(top - 2)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 23: {
         Expr RESULT;
         RESULT = null;
         // Four right-hand symbols: x sits at top-3 and y at top-0. The two middle symbols at
         // top-2 and top-1 are not read, and the span starts at top-3 so that it covers both of
         // them.
         int xleft = ((Symbol)stack.elementAt(top - 3)).left;
         int xright = ((Symbol)stack.elementAt(top - 3)).right;
         Expr x = (Expr)((Symbol)stack.elementAt(top - 3)).value;
         int yleft = ((Symbol)stack.elementAt(top - 0)).left;
         int yright = ((Symbol)stack.elementAt(top - 0)).right;
         Expr y = (Expr)((Symbol)stack.elementAt(top - 0)).value;
         RESULT = new BinaryExpr(Operator.NOTLIKE, x, y);
         Symbol result = new Symbol(6, ((Symbol)stack.elementAt(top - 3)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 24: {
         Expr RESULT;
         RESULT = null;
         int tleft = ((Symbol)stack.elementAt(top - 0)).left;
         int tright = ((Symbol)stack.elementAt(top - 0)).right;
         Expr t = (Expr)((Symbol)stack.elementAt(top - 0)).value;
         RESULT = t;
         Symbol result = new Symbol(7, ((Symbol)stack.elementAt(top - 0)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 25: {
         Expr RESULT;
         RESULT = null;
         int xleft = ((Symbol)stack.elementAt(top - 2)).left;
         int xright = ((Symbol)stack.elementAt(top - 2)).right;
         Expr x = (Expr)((Symbol)stack.elementAt(top - 2)).value;
         int yleft = ((Symbol)stack.elementAt(top - 0)).left;
         int yright = ((Symbol)stack.elementAt(top - 0)).right;
         Expr y = (Expr)((Symbol)stack.elementAt(top - 0)).value;
         // PLUS, MINUS (case 26) and CONCAT (case 27) all build non-terminal 7, so they share one
         // tier.
         RESULT = new BinaryExpr(Operator.PLUS, x, y);
         Symbol result = new Symbol(7, ((Symbol)stack.elementAt(top - 2)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 26: {
         Expr RESULT;
         RESULT = null;
         int xleft = ((Symbol)stack.elementAt(top - 2)).left;
         int xright = ((Symbol)stack.elementAt(top - 2)).right;
         Expr x = (Expr)((Symbol)stack.elementAt(top - 2)).value;
         int yleft = ((Symbol)stack.elementAt(top - 0)).left;
         int yright = ((Symbol)stack.elementAt(top - 0)).right;
         Expr y = (Expr)((Symbol)stack.elementAt(top - 0)).value;
         RESULT = new BinaryExpr(Operator.MINUS, x, y);
         Symbol result = new Symbol(7, ((Symbol)stack.elementAt(top - 2)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 27: {
         Expr RESULT;
         RESULT = null;
         int xleft = ((Symbol)stack.elementAt(top - 2)).left;
         int xright = ((Symbol)stack.elementAt(top - 2)).right;
         Expr x = (Expr)((Symbol)stack.elementAt(top - 2)).value;
         int yleft = ((Symbol)stack.elementAt(top - 0)).left;
         int yright = ((Symbol)stack.elementAt(top - 0)).right;
         Expr y = (Expr)((Symbol)stack.elementAt(top - 0)).value;
         RESULT = new BinaryExpr(Operator.CONCAT, x, y);
         Symbol result = new Symbol(7, ((Symbol)stack.elementAt(top - 2)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 28: {
         Expr RESULT;
         RESULT = null;
         int tleft = ((Symbol)stack.elementAt(top - 0)).left;
         int tright = ((Symbol)stack.elementAt(top - 0)).right;
         Expr t = (Expr)((Symbol)stack.elementAt(top - 0)).value;
         RESULT = t;
         Symbol result = new Symbol(8, ((Symbol)stack.elementAt(top - 0)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 29: {
         Expr RESULT;
         RESULT = null;
         int xleft = ((Symbol)stack.elementAt(top - 2)).left;
         int xright = ((Symbol)stack.elementAt(top - 2)).right;
         Expr x = (Expr)((Symbol)stack.elementAt(top - 2)).value;
         int yleft = ((Symbol)stack.elementAt(top - 0)).left;
         int yright = ((Symbol)stack.elementAt(top - 0)).right;
         Expr y = (Expr)((Symbol)stack.elementAt(top - 0)).value;
         // TIMES, MOD (case 30) and DIVIDE (case 31) all build non-terminal 8, the tier directly
         // above the id-7 operators.
         RESULT = new BinaryExpr(Operator.TIMES, x, y);
         Symbol result = new Symbol(8, ((Symbol)stack.elementAt(top - 2)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 30: {
         Expr RESULT;
         RESULT = null;
         int xleft = ((Symbol)stack.elementAt(top - 2)).left;
         int xright = ((Symbol)stack.elementAt(top - 2)).right;
         Expr x = (Expr)((Symbol)stack.elementAt(top - 2)).value;
         int yleft = ((Symbol)stack.elementAt(top - 0)).left;
         int yright = ((Symbol)stack.elementAt(top - 0)).right;
         Expr y = (Expr)((Symbol)stack.elementAt(top - 0)).value;
         RESULT = new BinaryExpr(Operator.MOD, x, y);
         Symbol result = new Symbol(8, ((Symbol)stack.elementAt(top - 2)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 31: {
         Expr RESULT;
         RESULT = null;
         int xleft = ((Symbol)stack.elementAt(top - 2)).left;
         int xright = ((Symbol)stack.elementAt(top - 2)).right;
         Expr x = (Expr)((Symbol)stack.elementAt(top - 2)).value;
         int yleft = ((Symbol)stack.elementAt(top - 0)).left;
         int yright = ((Symbol)stack.elementAt(top - 0)).right;
         Expr y = (Expr)((Symbol)stack.elementAt(top - 0)).value;
         RESULT = new BinaryExpr(Operator.DIVIDE, x, y);
         Symbol result = new Symbol(8, ((Symbol)stack.elementAt(top - 2)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 32: {
         Expr RESULT;
         RESULT = null;
         int tleft = ((Symbol)stack.elementAt(top - 0)).left;
         int tright = ((Symbol)stack.elementAt(top - 0)).right;
         Expr t = (Expr)((Symbol)stack.elementAt(top - 0)).value;
         RESULT = t;
         Symbol result = new Symbol(9, ((Symbol)stack.elementAt(top - 0)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 33: {
         Expr RESULT;
         RESULT = null;
         int pleft = ((Symbol)stack.elementAt(top - 0)).left;
         int pright = ((Symbol)stack.elementAt(top - 0)).right;
         Expr p = (Expr)((Symbol)stack.elementAt(top - 0)).value;
         // The prefix symbol is dropped and the operand itself is returned, with no UnaryExpr
         // wrapped around it. The span is still widened to start at top-1.
         RESULT = p;
         Symbol result = new Symbol(9, ((Symbol)stack.elementAt(top - 1)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 34: {
         Expr RESULT;
         RESULT = null;
         int pleft = ((Symbol)stack.elementAt(top - 0)).left;
         int pright = ((Symbol)stack.elementAt(top - 0)).right;
         Expr p = (Expr)((Symbol)stack.elementAt(top - 0)).value;
         // Unlike case 33, this prefix form keeps a node: the operand is wrapped in a UMINUS
         // UnaryExpr, and the span includes the prefix symbol at top-1.
         RESULT = new UnaryExpr(Operator.UMINUS, p);
         Symbol result = new Symbol(9, ((Symbol)stack.elementAt(top - 1)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 35: {
         Expr RESULT;
         RESULT = null;
         int sleft = ((Symbol)stack.elementAt(top - 0)).left;
         int sright = ((Symbol)stack.elementAt(top - 0)).right;
         String s = (String)((Symbol)stack.elementAt(top - 0)).value;
         // The token's value must be a String; otherwise the cast above fails before
         // Literal.createString is reached.
         RESULT = Literal.createString(s);
         Symbol result = new Symbol(10, ((Symbol)stack.elementAt(top - 0)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 36: {
         Expr RESULT;
         RESULT = null;
         int dleft = ((Symbol)stack.elementAt(top - 0)).left;
         int dright = ((Symbol)stack.elementAt(top - 0)).right;
         Double d = (Double)((Symbol)stack.elementAt(top - 0)).value;
         // Case 36 expects the token value to be a Double, and case 37 expects a Long. A token
         // carrying the other numeric type would fail with a ClassCastException at the cast,
         // before Literal.create runs.
         RESULT = Literal.create(d);
         Symbol result = new Symbol(10, ((Symbol)stack.elementAt(top - 0)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 37: {
         Expr RESULT;
         RESULT = null;
         int ileft = ((Symbol)stack.elementAt(top - 0)).left;
         int iright = ((Symbol)stack.elementAt(top - 0)).right;
         Long i = (Long)((Symbol)stack.elementAt(top - 0)).value;
         RESULT = Literal.create(i);
         Symbol result = new Symbol(10, ((Symbol)stack.elementAt(top - 0)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 38: {
         Expr RESULT;
         RESULT = null;
         int ileft = ((Symbol)stack.elementAt(top - 0)).left;
         int iright = ((Symbol)stack.elementAt(top - 0)).right;
         String i = (String)((Symbol)stack.elementAt(top - 0)).value;
         // The token text i is read but not passed on, and the macro name is fixed. As a result,
         // cases 38, 39 and 40 yield TRUE, FALSE and NULL whatever exact text the token held.
         RESULT = new Macro("TRUE");
         Symbol result = new Symbol(10, ((Symbol)stack.elementAt(top - 0)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 39: {
         Expr RESULT;
         RESULT = null;
         int ileft = ((Symbol)stack.elementAt(top - 0)).left;
         int iright = ((Symbol)stack.elementAt(top - 0)).right;
         String i = (String)((Symbol)stack.elementAt(top - 0)).value;
         RESULT = new Macro("FALSE");
         Symbol result = new Symbol(10, ((Symbol)stack.elementAt(top - 0)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 40: {
         Expr RESULT;
         RESULT = null;
         int ileft = ((Symbol)stack.elementAt(top - 0)).left;
         int iright = ((Symbol)stack.elementAt(top - 0)).right;
         String i = (String)((Symbol)stack.elementAt(top - 0)).value;
         RESULT = new Macro("NULL");
         Symbol result = new Symbol(10, ((Symbol)stack.elementAt(top - 0)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 41: {
         Expr RESULT;
         RESULT = null;
         int ileft = ((Symbol)stack.elementAt(top - 0)).left;
         int iright = ((Symbol)stack.elementAt(top - 0)).right;
         String i = (String)((Symbol)stack.elementAt(top - 0)).value;
         // A bare identifier used as a primary becomes a CompoundId. The assignment to an Expr
         // RESULT shows that a CompoundId is itself an Expr.
         RESULT = new CompoundId(i);
         Symbol result = new Symbol(10, ((Symbol)stack.elementAt(top - 0)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 42: {
         Expr RESULT;
         RESULT = null;
         int ileft = ((Symbol)stack.elementAt(top - 2)).left;
         int iright = ((Symbol)stack.elementAt(top - 2)).right;
         Expr i = (Expr)((Symbol)stack.elementAt(top - 2)).value;
         int jleft = ((Symbol)stack.elementAt(top - 0)).left;
         int jright = ((Symbol)stack.elementAt(top - 0)).right;
         String j = (String)((Symbol)stack.elementAt(top - 0)).value;
         ((CompoundId)i).append(j);
         RESULT = i;
         Symbol result = new Symbol(10, ((Symbol)stack.elementAt(top - 2)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 43: {
         Expr RESULT;
         RESULT = null;
         int ileft = ((Symbol)stack.elementAt(top - 3)).left;
         int iright = ((Symbol)stack.elementAt(top - 3)).right;
         String i = (String)((Symbol)stack.elementAt(top - 3)).value;
         int lisleft = ((Symbol)stack.elementAt(top - 1)).left;
         int lisright = ((Symbol)stack.elementAt(top - 1)).right;
         ArrayList lis = (ArrayList)((Symbol)stack.elementAt(top - 1)).value;
         // The function name string is at top-3 and the argument list at top-1. The symbols at
         // top-2 and top-0 are not read. toArray with a zero-length Expr array returns a typed
         // array sized to the list, so an empty list from case 47 produces a call with zero
         // arguments. The 0 is passed to FunCall as is.
         RESULT = new FunCall(i, (Expr[])((Expr[])lis.toArray(new Expr[0])), 0);
         Symbol result = new Symbol(10, ((Symbol)stack.elementAt(top - 3)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 44: {
         Expr RESULT;
         RESULT = null;
         int ileft = ((Symbol)stack.elementAt(top - 4)).left;
         int iright = ((Symbol)stack.elementAt(top - 4)).right;
         Expr i = (Expr)((Symbol)stack.elementAt(top - 4)).value;
         int lisleft = ((Symbol)stack.elementAt(top - 1)).left;
         int lisright = ((Symbol)stack.elementAt(top - 1)).right;
         ArrayList lis = (ArrayList)((Symbol)stack.elementAt(top - 1)).value;
         // The tested expression is at top-4 and the list at top-1. The list is copied into an
         // Expr array inside an ExprList, which becomes the right operand. Case 45 has the same
         // layout and uses NOTIN.
         RESULT = new BinaryExpr(Operator.IN, i, new ExprList((Expr[])((Expr[])lis.toArray(new Expr[0])), true));
         Symbol result = new Symbol(10, ((Symbol)stack.elementAt(top - 4)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 45: {
         Expr RESULT;
         RESULT = null;
         int ileft = ((Symbol)stack.elementAt(top - 4)).left;
         int iright = ((Symbol)stack.elementAt(top - 4)).right;
         Expr i = (Expr)((Symbol)stack.elementAt(top - 4)).value;
         int lisleft = ((Symbol)stack.elementAt(top - 1)).left;
         int lisright = ((Symbol)stack.elementAt(top - 1)).right;
         ArrayList lis = (ArrayList)((Symbol)stack.elementAt(top - 1)).value;
         RESULT = new BinaryExpr(Operator.NOTIN, i, new ExprList((Expr[])((Expr[])lis.toArray(new Expr[0])), true));
         Symbol result = new Symbol(10, ((Symbol)stack.elementAt(top - 4)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 46: {
         Expr RESULT;
         RESULT = null;
         int eleft = ((Symbol)stack.elementAt(top - 1)).left;
         int eright = ((Symbol)stack.elementAt(top - 1)).right;
         Expr e = (Expr)((Symbol)stack.elementAt(top - 1)).value;
         // The grouping is kept as a Paren node instead of returning e directly. The span runs
         // from top-2 to top-0, so it includes both bracketing symbols around the inner
         // expression.
         RESULT = new Paren(e);
         Symbol result = new Symbol(10, ((Symbol)stack.elementAt(top - 2)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 47: {
         ArrayList RESULT;
         RESULT = null;
         RESULT = new ArrayList();
         // An empty production has no right-hand symbols and so no positions of its own. Both ends
         // take the right position of the current stack top, giving a zero-width span just after
         // the preceding symbol. Each reduction creates a fresh list, so two empty argument lists
         // never share one object.
         Symbol result = new Symbol(1, ((Symbol)stack.elementAt(top - 0)).right, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 48: {
         ArrayList RESULT;
         RESULT = null;
         int xleft = ((Symbol)stack.elementAt(top - 0)).left;
         int xright = ((Symbol)stack.elementAt(top - 0)).right;
         ArrayList x = (ArrayList)((Symbol)stack.elementAt(top - 0)).value;
         // A non-empty list is forwarded unchanged as id 1. This way, function calls and IN lists
         // consume a single non-terminal whether or not they have arguments.
         RESULT = x;
         Symbol result = new Symbol(1, ((Symbol)stack.elementAt(top - 0)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 49: {
         ArrayList RESULT;
         RESULT = null;
         int eleft = ((Symbol)stack.elementAt(top - 0)).left;
         int eright = ((Symbol)stack.elementAt(top - 0)).right;
         Expr e = (Expr)((Symbol)stack.elementAt(top - 0)).value;
         RESULT = new ArrayList();
         // A one-element list is the base of the right-recursive list rule; case 50 builds longer
         // lists on top of it.
         RESULT.add(e);
         Symbol result = new Symbol(2, ((Symbol)stack.elementAt(top - 0)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      case 50: {
         ArrayList RESULT;
         RESULT = null;
         int eleft = ((Symbol)stack.elementAt(top - 2)).left;
         int eright = ((Symbol)stack.elementAt(top - 2)).right;
         Expr e = (Expr)((Symbol)stack.elementAt(top - 2)).value;
         int listleft = ((Symbol)stack.elementAt(top - 0)).left;
         int listright = ((Symbol)stack.elementAt(top - 0)).right;
         ArrayList list = (ArrayList)((Symbol)stack.elementAt(top - 0)).value;
         // The list grows by inserting at the front, which keeps source order even though the
         // rightmost element is reduced first. For three items a, b, c, case 49 first yields [c].
         // Case 50 then makes it [b, c], and a second case 50 makes it [a, b, c]. The same
         // ArrayList object is reused throughout, and each insert shifts the elements already in
         // it.
         list.add(0, e);
         RESULT = list;
         Symbol result = new Symbol(2, ((Symbol)stack.elementAt(top - 2)).left, ((Symbol)stack.elementAt(top - 0)).right, RESULT);
         return result;
      }
      default:
         // Reached only when the action number matches none of cases 0 to 50, which means the
         // parse tables and this switch disagree. The parse is aborted with an Exception.
         throw new Exception("Invalid action number found in internal parse table");
      }
   }
}
