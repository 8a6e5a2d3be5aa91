package com.aldenor.orpheodroidmodel.tourml.extended;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.util.ArrayList;
import java.util.List;

/**
 * The blocks of the home screen or of the drawer menu.
 */
@Root(strict = false)
public class Blocks {

    /**
     * The same class parses both Home and Menu. The element name comes from the field holding it
     * in ApplicationMetadata.
     */
    @ElementList(inline = true, entry = "Block", required = false)
    private List<Block> blocks = new ArrayList<>();

    public Blocks() {
    }

    public List<Block> getBlocks() {
        return blocks;
    }
}
