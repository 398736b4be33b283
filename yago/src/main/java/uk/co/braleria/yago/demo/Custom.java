/*
 * Turns the answer option's text into an enum through an anonymous ArgReader; the constructor
 * parses argv into that option, then prints YES, NO or MAYBE from its value.
 */
package uk.co.braleria.yago.demo;

import uk.co.braleria.yago.ArgReader;
import uk.co.braleria.yago.InvalidArgException;
import uk.co.braleria.yago.Option;
import uk.co.braleria.yago.parsers.GnuParser;

public class Custom {
	public static void main(String[] argv) {
		new Custom(argv);
	}
	
	enum Answer { yes, no, maybe };
	
	Option<Answer> answer = new Option<Answer>(
			"answer", true, new ArgReader<Answer>() { public Answer readArg(String arg) throws InvalidArgException {
						// Matching is exact, so only y, n or m are accepted; "yes" or "Y" raise
						// InvalidArgException.
						if ("y".equals(arg))
							return Answer.yes;
						else if ("n".equals(arg))
							return Answer.no;
						else if ("m".equals(arg))
							return Answer.maybe;
						else throw new InvalidArgException("answer must be one of y,n,m", arg);
					}
			}, "the answer value");
	
	public Custom(String[] argv) {
		new GnuParser(answer).parseOrDie(Custom.class.getName(), argv);
		
		Answer a = answer.getArgValue();
		
		if (Answer.yes == a) System.out.println("YES");
		else if (Answer.no == a) System.out.println("NO");
		else
			System.out.println("MAYBE");
	}
}
