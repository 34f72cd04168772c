package beldetia.util.expression;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.calculations.MajorMicrospeciesPlugin;
import beldetia.marvin.plugin.CalculatorPlugin;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Properties;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.jupiter.api.Test;
import org.nfunk.jep.ParseException;

class ExpressionTest {

    /**
     * Atom maps like :1 are what "id:map" selects. An id alone selects every matched atom.
     */
    private static final String MOLS = "<Def><Search StereoCareChecking='false'/><Mols>"
            + "<Mol ID='carbox' Structure='[H][O:3][C:1]=[O:2]'/>"
            + "<Mol ID='nitro' Structure='[O:2]~[N:1]=[O:3]'/>"
            + "<Mol ID='amine' Structure='C[N:1]'/>"
            + "<Mol ID='oh' Structure='[O:1][H]'/>"
            + "<Mol ID='hetero' Structure='[#7,#8]'/>"
            + "<Mol ID='cc' Structure='[C:1][C:2]'/>"
            + "</Mols></Def>";

    private static StaticContext context() throws Exception {
        MolEvaluator me = new MolEvaluator();
        me.setConfig(DocumentHelper.parseText(MOLS).getRootElement(), null);
        me.setFunctions();
        return me.getStaticContext();
    }

    private static DynamicContext input(String smiles) throws Exception {
        DynamicContext dc = new DynamicContext();
        dc.setInputMolecule(MolImporter.importMol(smiles));
        return dc;
    }

    private static String atoms(StaticContext sc, String smiles, String expr) throws Exception {
        AtomSetExpression x = new AtomSetExpression(sc);
        x.setDynamicContext(input(smiles));
        x.compile(expr);
        return x.evaluate().toString();
    }

    private static boolean molCondition(StaticContext sc, String smiles, String expr) throws Exception {
        MolConditionExpression x = new MolConditionExpression(sc);
        x.setDynamicContext(input(smiles));
        x.compile(expr);
        return x.evaluate_boolean();
    }

    @Test
    void expressionsOnKnownMolecules() throws Exception {
        StaticContext sc = context();
        // glycine: N0 C1 C2(=O3) O4H
        assertEquals("{2}", atoms(sc, "NCC(=O)O", "carbox:1"));
        // carbox gives {2, 3, 4} (its H is implicit) and amine:1 gives {0}.
        assertEquals("{0, 2, 3, 4}", atoms(sc, "NCC(=O)O", "carbox || amine:1"));
        // Only the two oxygens have atomic number 8.
        assertEquals("{3, 4}", atoms(sc, "NCC(=O)O", "atomproperties(\"atno\")==8"));
        // In the hit, map 2 (the =O) is target atom 3, while O4 takes map 3.
        assertTrue(molCondition(sc, "NCC(=O)O", "search(carbox: map(2)==3) && search(amine)"));
        assertFalse(molCondition(sc, "NCC(=O)O", "search(carbox: map(2)==4)"));
        assertFalse(molCondition(sc, "CCN", "search(carbox) || !search(amine)"));

        GeneralExpression g = new GeneralExpression(sc);
        g.setDynamicContext(input("NCC(=O)O"));
        g.compile("1+2*3");
        assertEquals(7.0, g.evaluate());
        // molutil gives 5 atoms and 4 bonds here, so max(1, 5, 3) + min(2, 4) = 7. Implicit H are
        // not counted.
        g.compile("max(1, molutil(\"atomcount\"), 3) + min(2, molutil(\"bondcount\"))");
        assertEquals(7.0, g.evaluate());

        // AtomConditionExpression as the condition of an ExpressionSearch: the hit's
        // query atom of map 1 must be a carboxyl carbon and map 2 no amine carbon
        AtomConditionExpression c = new AtomConditionExpression(sc);
        Properties parts = new Properties();
        parts.setProperty("1", "carbox:1");
        parts.setProperty("2", "amine");
        // The digits in "1 && !2" name the keys of parts.
        c.compile(parts, "1 && !2", "map");
        ExpressionSearch search = new ExpressionSearch(c, sc);
        c.setMapFunction(search.getMap());
        c.compileSelector();
        search.setQuery((beldetia.struc.Molecule) sc.getVariable("cc"));
        search.setTarget(MolImporter.importMol("NCC(=O)O"));
        assertNull(search.findFirst());                 // map 2 (C1) is the amine carbon
        search.setTarget(MolImporter.importMol("CCC(=O)O"));
        // Query map 1 (the carboxyl carbon) hits atom 2 and map 2 hits atom 1, which is no amine
        // carbon.
        assertArrayEquals(new int[] {2, 1}, search.findFirst());
    }

    @Test
    void atomMapsAndExplicitHydrogens() throws Exception {
        StaticContext sc = context();
        // nitro as N(=O)=O: all mappings, so both oxygens are seen as map 2 and 3
        assertEquals("{1}", atoms(sc, "CN(=O)=O", "nitro:1"));
        assertEquals("{2, 3}", atoms(sc, "CN(=O)=O", "nitro:2"));
        // ~ also matches the single bond to [O-], so both oxygens appear.
        assertEquals("{2, 3}", atoms(sc, "C[N+](=O)[O-]", "nitro:2,3"));
        // [H] matches implicit hydrogens; atom indices of the target stay
        assertEquals("{2}", atoms(sc, "CCO", "oh:1"));
        assertEquals("{}", atoms(sc, "COC", "oh:1"));
        // Atoms H0 O1 C2 O3: O1 has an explicit H, O3 an implicit one.
        assertEquals("{1, 3}", atoms(sc, "[H]OCO", "oh:1"));   // explicit and implicit H
        // The ester oxygen has no H, so the carboxyl query finds nothing.
        assertEquals("{}", atoms(sc, "CC(=O)OC", "carbox"));
    }

    @Test
    void atomSetReferences() throws Exception {
        MultipleExpression x = new MultipleExpression(context());
        x.setDynamicContext(input("NCC(=O)O"));
        // AtomSets are evaluated in document order. {N} refers to the result of set N.
        x.compile(DocumentHelper.parseText("<P><AtomSet ID='Early'>{N}</AtomSet>"
                + "<AtomSet ID='N'>amine:1</AtomSet><AtomSet ID='Acid'>carbox:2,3 &amp;&amp; !{N}</AtomSet>"
                + "<AtomSet ID='NotN'>hetero &amp;&amp; !{N}</AtomSet></P>").getRootElement());
        HashMap r = (HashMap) x.evaluate();
        assertEquals(new BitSet(), r.get("Early"));     // a later set is not visible yet
        assertEquals("{0}", r.get("N").toString());
        // carbox:2,3 gives {3, 4}, from which {N} = {0} removes nothing.
        assertEquals("{3, 4}", r.get("Acid").toString());
        // hetero gives {0, 3, 4}, and removing {N} leaves the oxygens.
        assertEquals("{3, 4}", r.get("NotN").toString());
        x.getDynamicContext().setInputMolecule(MolImporter.importMol("CCN"));
        r = (HashMap) x.evaluate();
        assertEquals(new BitSet(), r.get("Early"));     // nor is the previous molecule's
        assertEquals("{2}", r.get("N").toString());
    }

    @Test
    void pluginArguments() throws Exception {
        StaticContext sc = context();
        sc.addPlugin("pidx", new CalculatorPlugin() {      // result: the atom index asked for
            public boolean run() { return true; }
            // Returning the index makes "2 == pidx" true for atom 2 only.
            public Object getResult(int index) { return Double.valueOf(index); }
            public Object getResult(String type, int index) { return Double.valueOf(index); }
        });
        sc.addPlugin("pms", new MajorMicrospeciesPlugin() { // result: the pH it is run at
            public Object getResult(String type, int index) { return Double.valueOf(getpH()); }
        });
        assertEquals("{2}", atoms(sc, "CCO", "2 == pidx"));  // plugin name ending the expression
        // The pH is passed as the string "5.5", and every atom gets the same result.
        assertEquals("{0, 1, 2}", atoms(sc, "CCO", "pms(\"x\", \"5.5\") == 5.5"));
    }

    @Test
    void errors() throws Exception {
        StaticContext sc = context();
        ParseException e = assertThrows(ParseException.class, () -> atoms(sc, "CCO", "amine && unknown"));
        // The message names the identifier that cannot be resolved.
        assertTrue(e.getMessage().contains("unknown"), e.getMessage());
        assertThrows(ParseException.class, () -> atoms(sc, "CCO", "amine &&"));
        assertThrows(ParseException.class, () -> molCondition(sc, "CCO", "search(amine"));
        MultipleExpression x = new MultipleExpression(sc);
        e = assertThrows(ParseException.class, () -> x.compile("<P><AtomSet ID='Bad'>amine || (</AtomSet></P>"));
        // The message is prefixed with the ID of the AtomSet that failed.
        assertTrue(e.getMessage().startsWith("AtomSet Bad:"), e.getMessage());
        Element bad = DocumentHelper.parseText("<D><Mols><Mol ID='x' Structure='C(('/></Mols></D>").getRootElement();
        // A structure that cannot be read fails setConfig with a ParseException.
        assertThrows(ParseException.class, () -> new MolEvaluator().setConfig(bad, null));
    }
}
