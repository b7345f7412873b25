/*
 * Sorts navigator TreeNodes by category and by URI path. category ranks roots 0, children of a
 * node whose value equals "Tech" 1, children of "Global" 2, and everything else 3.
 */
package com.zenriza.environment.navigator.resources;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.Viewer;

public class ViewerSorter extends org.eclipse.jface.viewers.ViewerSorter {

	public int category(Object element) {
		if (element instanceof TreeNode) {
			TreeNode t = (TreeNode)element; 
			if (t.getParent() == null) return 0;
			if (t.getParent().getValue().equals("Tech")) return 1; //$NON-NLS-1$
			if (t.getParent().getValue().equals("Global")) return 2; //$NON-NLS-1$
		}
		return 3;
	}
	
	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		if (e1 instanceof TreeNode && e2 instanceof TreeNode) {
			Object obj1 = ((TreeNode) e1).getValue();
			Object obj2 = ((TreeNode) e2).getValue();
			
			// URIs compare segment by segment; when one URI runs out before the other, the default
			// comparison is used.
			if (obj1 instanceof URI && obj2 instanceof URI) {
				String s;
				int lastRes=0;
				for (int i=0; i<((URI)obj1).segmentCount(); i++) {
					s = ((URI)obj1).segment(i);
					if (i>=((URI)obj2).segmentCount()) break;
					String s2 = ((URI)obj2).segment(i);
					lastRes = s.compareTo(s2);
					if (lastRes !=0) return lastRes;
				}
			}
			
		}
		return super.compare(viewer, e1, e2);
	}

}
