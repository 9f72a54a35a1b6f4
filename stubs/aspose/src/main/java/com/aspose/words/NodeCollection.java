/*
 * Stand-in for the word-processing library this project imports, which no registry here serves:
 * only the members that the project calls. Not filled yet: loading a document throws.
 */
package com.aspose.words;

import java.util.ArrayList;

public class NodeCollection<T> extends ArrayList<T> {
}
