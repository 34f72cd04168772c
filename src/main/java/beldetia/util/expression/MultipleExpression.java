package beldetia.util.expression;

import org.nfunk.jep.ParseException;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A list of named {@link AtomSetExpression}s, compiled from the
 * <code>AtomSet</code> elements of a configuration element in document order:
 * <pre>
 * &lt;Pharmacophores&gt;
 *     &lt;AtomSet ID="Aromatic" Symbol="r"&gt;arom&lt;/AtomSet&gt;
 *     &lt;AtomSet ID="Hydrophobic" Symbol="h"&gt;cx &amp;&amp; !{Aromatic}&lt;/AtomSet&gt;
 * &lt;/Pharmacophores&gt;
 * </pre>
 * The evaluation returns a <code>HashMap</code> of the atom sets
 * (<code>BitSet</code>s) by ID. The atom set of an ID can be referenced as
 * <code>{ID}</code> by the later expressions; earlier expressions see it as
 * an empty set.
 *
 * @see AtomSetExpression
 */
public class MultipleExpression extends ChemExpression {

    private ArrayList expressions = new ArrayList(); // of AtomSetExpression

    public MultipleExpression() {
    }

    public MultipleExpression(StaticContext sctx) {
        super(sctx);
    }

    public String getResultType() {
        return "HashMap";
    }

    /**
     * Compiles the AtomSet elements of the given XML text.
     *
     * @param expression XML text whose root holds the AtomSet elements
     * @throws ParseException
     */
    public void compile(String expression) throws ParseException {
        try {
            compile(DocumentHelper.parseText(expression).getRootElement());
        } catch (DocumentException e) {
            throw new ParseException(e.getMessage());
        }
    }

    /**
     * Compiles the AtomSet elements of the given element. AtomSets without ID
     * are skipped.
     *
     * @param root the element holding the AtomSet elements
     * @throws ParseException
     */
    public void compile(Element root) throws ParseException {
        expressions.clear();
        List nodes = root.selectNodes("AtomSet");
        for (int i = 0; i < nodes.size(); i++) {
            Element e = (Element) nodes.get(i);
            String id = e.attributeValue("ID");
            if (id == null)
                continue;
            AtomSetExpression x = new AtomSetExpression(staticContext);
            x.setID(id);
            x.setTop(false);
            try {
                x.compile(e.getText());
            } catch (ParseException ex) {
                throw new ParseException("AtomSet " + id + ": " + ex.getMessage());
            }
            expressions.add(x);
        }
    }

    /**
     * Evaluates the atom sets for the input molecule of the dynamic context.
     *
     * @return <code>HashMap</code> of the atom sets by ID
     * @throws ParseException
     */
    public Object evaluate() throws ParseException {
        if (dynamicContext == null)
            throw new ParseException("no dynamic context given");
        initEvaluation();
        for (int i = 0; i < expressions.size(); i++) {
            AtomSetExpression x = (AtomSetExpression) expressions.get(i);
            dynamicContext.addVariable(x.getID(), new BitSet());
        }
        HashMap result = new HashMap();
        for (int i = 0; i < expressions.size(); i++) {
            AtomSetExpression x = (AtomSetExpression) expressions.get(i);
            x.setDynamicContext(dynamicContext);
            BitSet atomset = (BitSet) x.evaluate();
            result.put(x.getID(), atomset);
            dynamicContext.addVariable(x.getID(), atomset);
        }
        return result;
    }

    /**
     * @return true if one of the atom sets is not empty
     */
    public boolean evaluate_boolean() throws ParseException {
        Iterator atomsets = ((HashMap) evaluate()).values().iterator();
        while (atomsets.hasNext()) {
            if (((BitSet) atomsets.next()).length() > 0)
                return true;
        }
        return false;
    }
}
