/*
 * Assigns XPos/YPos to discovered objects in place and returns the same list. Objects with
 * Category "Link" are split from nodes; with no links, nodes go into a grid. Otherwise the node
 * with the most link endpoints becomes the centre, findLeafToTree grows breadth-first levels from
 * it, and makeMObjectPosition places the first level in a full circle around the centre and each
 * later level in a 90-degree fan around its parent. Nodes never reached through links fall back to
 * the grid.
 */
package galmeren.service.discovery;

import galmeren.common.MGlobal;
import galmeren.common.MObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class LayoutBuilder implements TopologyBuilder
{
	private Logger logger = Logger.getLogger(getClass().getName());

	public LayoutBuilder()
	{
	}

	public List build(List mobjectlist, MObject startmobject)
	{
		//分离Node和Link
		List nodelist = new ArrayList();
		List linklist = new ArrayList();
		Iterator imobs = mobjectlist.iterator();
		while (imobs.hasNext())
		{
			MObject mob = (MObject) imobs.next();
			String category = (String) mob.get("Category");

			// Every object must carry a non-null Category, or this comparison throws.
			if (category.equals("Link"))
			{
				linklist.add(mob);
			}
			else
			{
				nodelist.add(mob);
			}
		}
		if (linklist.isEmpty()) //手动发现,没有Link
		{
			// Grid rule: x starts at 20 and grows by 100; once it passes 800 the row moves down
			// 80, so rows hold eight nodes at x = 20, 120, ..., 720.
			int x = 20;
			int y = 20;
			Iterator inodes = nodelist.iterator();
			while(inodes.hasNext())
			{
				MObject node = (MObject)inodes.next();
				node.set("XPos", new Integer(x));
				node.set("YPos", new Integer(y));
				x += 100;
				if(x > 800)
				{
					y += 80;
					x = 20;
				}
			}
			return mobjectlist;
		}
		//找出中心MObject
		MObject centralmob = findCentralMObject(nodelist, linklist);
		if(centralmob == null)
			centralmob = startmobject;

		List levels = new ArrayList();
		List treelist = new ArrayList();
		treelist.add(centralmob);
		// Removing claimed nodes from nodelist is what keeps each node in exactly one level and
		// stops the search from looping on cycles.
		nodelist.remove(centralmob);
		//找寻树
		while (true)
		{
			Map leaflist = this.findLeafToTree(treelist, nodelist, linklist);
			// Each level is a map from a parent ID to its children; the map is empty only when the
			// previous level had no nodes, so the last stored level holds only empty lists.
			if (leaflist.isEmpty())
				break;
			levels.add(leaflist);
			treelist.clear();
			Iterator itreelist = leaflist.values().iterator();
			while (itreelist.hasNext())
			{
				List list = (List) itreelist.next();
				treelist.addAll(list);
			}
		}

		// Positions are written before the leftover check, so nodes in the tree keep radial
		// coordinates and the rest get the grid.
		makeMObjectPosition(centralmob, levels);
		//有多棵件同行父点
		if (!nodelist.isEmpty())
		{
			int x = 20;
			int y = 20;
			Iterator inodes = nodelist.iterator();
			while(inodes.hasNext())
			{
				MObject node = (MObject)inodes.next();
				node.set("XPos", new Integer(x));
				node.set("YPos", new Integer(y));
				x += 100;
				if(x > 800)
				{
					y += 80;
					x = 20;
				}
			}
			return mobjectlist;
		}
		return mobjectlist;
	}

	private void makeMObjectPosition(MObject centralmob,List levels)
	{
		String topox = MGlobal.getProperty("maxtopologyxpos");
		String topoy = MGlobal.getProperty("maxtopologyypos");
		String radiusstr = MGlobal.getProperty("topologyradius");
		String stepstr = MGlobal.getProperty("topologystep");
		// Centre 400,300, base radius 120 and step 12 are used unless MGlobal properties override
		// them.
		int xcentral = 400;
		int ycentral = 300;
		int radius = 120;
		int radiusbase = 120;
		int step = 12;
		if(topox != null)
			xcentral = Integer.parseInt(topox);
		if(topoy != null)
			ycentral = Integer.parseInt(topoy);
		if(radiusstr != null)
			radiusbase = Integer.parseInt(radiusstr);
		if(stepstr != null)
			step = Integer.parseInt(stepstr);
		centralmob.set("XPos", new Integer(xcentral));
		centralmob.set("YPos", new Integer(ycentral));
		if(levels.isEmpty())
			return ;
		// Despite the names, these record the smallest x and y placed, starting at 0, so they are
		// never positive and drive the final shift.
		int xmax = 0;
		int ymax = 0;
		List circularitylist = (List)((Map)levels.get(0)).get(centralmob.get("ID"));
		int nodenum = circularitylist.size();
		if(nodenum > 0)
		{
			// First level spreads evenly around the centre, and the radius grows by one base for
			// every full step of nodes: 5 nodes give 72 degrees at radius 120, 12 nodes give 30
			// degrees at radius 240.
			double angle = Math.toRadians(360.0/(nodenum*1.0));
			radius = radiusbase + radiusbase*(int)Math.floor(nodenum*1.0/step*1.0);
			int x = xcentral;
			int y = ycentral;
			for(int j = 0; j < circularitylist.size(); j++)
			{
				MObject mob = (MObject)circularitylist.get(j);
				if(x < xmax)
					xmax = x;
				if(y < ymax)
					ymax = y;
				x = xcentral + (int)(radius*Math.cos(angle*j));
				y = ycentral + (int)(radius*Math.sin(angle*j));
				mob.set("XPos", new Integer(x));
				mob.set("YPos", new Integer(y));
			}
			if(x < xmax)
				xmax = x;
			if(y < ymax)
				ymax = y;
		}

		for(int i = 0; i < levels.size() -1; i++)
		{
			Map lastmap = (Map)levels.get(i);
			Map nextmap = (Map)levels.get(i+1);
			Iterator ilist = lastmap.values().iterator();
			while(ilist.hasNext())
			{
				List lastlist = (List)ilist.next();
				Iterator ilastlist = lastlist.iterator();
				while(ilastlist.hasNext())
				{
					MObject lastmob = (MObject)ilastlist.next();
					int xlast = ((Integer)lastmob.get("XPos")).intValue();
					int ylast = ((Integer)lastmob.get("YPos")).intValue();
					// Every node of level i is a key in level i+1, because the next level was
					// built from exactly these nodes, so nextlist is never missing.
					List nextlist = (List)nextmap.get(lastmob.get("ID"));
					int nextnum = nextlist.size();
					if(nextnum > 0)
					{
						// Children fan over 90 degrees; the radius counts each child twice, e.g. 3
						// children with step 12 give 30 degrees at radius 120 + 120*floor(6/12) =
						// 120.
						double angle = Math.toRadians(90.0/(nextnum*1.0));
						radius = radiusbase + radiusbase*(int)Math.floor(nextnum*2.0/step*1.0);
						int x = xlast;
						int y = ylast;
						for(int j = 0; j < nextlist.size(); j++)
						{
							if(x < xmax)
								xmax = x;
							if(y < ymax)
								ymax = y;
							MObject mob = (MObject)nextlist.get(j);
							int xrevise = 1;
							int yrevise = 1;
							// The fan opens away from the centre: a parent at or left of xcentral
							// sends children left, at or above ycentral sends them up, e.g. parent
							// (280,300) with 3 children puts them at (160,300), (177,240) and
							// (220,197).
							if(xlast <= xcentral)
								xrevise = -1;
							if(ylast <= ycentral)
								yrevise = -1;
							x = xlast + xrevise*(int)(radius*Math.cos(angle*j));
							y = ylast + yrevise*(int)(radius*Math.sin(angle*j));
							mob.set("XPos", new Integer(x));
							mob.set("YPos", new Integer(y));
						}
						if(x < xmax)
							xmax = x;
						if(y < ymax)
							ymax = y;
					}
				}
			}
		}
		//满足屏幕显示策略
		if(xmax < 0 || ymax < 0)
		{
			// If any coordinate went negative, every tree node is shifted by -min+20, e.g. a
			// smallest x of -50 moves all x by 70 so that node lands at 20; an axis whose minimum
			// is 0 still moves by 20.
			centralmob.set("XPos", new Integer(((Integer)centralmob.get("XPos")).intValue()-xmax+20));
			centralmob.set("YPos", new Integer(((Integer)centralmob.get("YPos")).intValue()-ymax+20));
			for(int i = 0; i < levels.size(); i++)
			{
				Map levelmap = (Map)levels.get(i);
				Iterator ilist = levelmap.values().iterator();
				while(ilist.hasNext())
				{
					Iterator ilistmob = ((List)ilist.next()).iterator();
					while(ilistmob.hasNext())
					{
						MObject levelmob = (MObject)ilistmob.next();
						int xlevel = ((Integer)levelmob.get("XPos")).intValue();
						int ylevel = ((Integer)levelmob.get("YPos")).intValue();
						levelmob.set("XPos", new Integer(xlevel-xmax+20));
						levelmob.set("YPos", new Integer(ylevel-ymax+20));
					}
				}
			}
		}
	}

	//在nodelist找出treelist中的叶
	private Map findLeafToTree(List treelist, List nodelist, List linklist)
	{
		// A tree node with no unclaimed neighbours still gets an entry holding an empty list.
		HashMap leafmap = new HashMap();
		Iterator ilist = treelist.iterator();
		while (ilist.hasNext())
		{
			MObject mob = (MObject) ilist.next();
			ArrayList leaflist = new ArrayList();

			long id = ((Long) mob.get("ID")).longValue();
			Iterator ilinks = linklist.iterator();
			while (ilinks.hasNext())
			{
				MObject link = (MObject) ilinks.next();
				Long starid = (Long) link.get("StartMObjectID");
				Long endid = (Long) link.get("EndMObjectID");
				// Links are undirected here: a link ending at the node yields its start object and
				// one starting at it yields its end object, and whichever tree node reaches a
				// neighbour first claims it.
				if (endid.longValue() == id)
				{
					MObject startmob = (MObject) link.get("StartMObject");
					if (nodelist.contains(startmob))
					{
						leaflist.add(startmob);
						nodelist.remove(startmob);
					}
				}
				else if (starid.longValue() == id)
				{
					MObject endmob = (MObject) link.get("EndMObject");
					if (nodelist.contains(endmob))
					{
						leaflist.add(endmob);
						nodelist.remove(endmob);
					}
				}
			}
			leafmap.put(mob.get("ID"), leaflist);
		}
		return leafmap;
	}

	//找出中心设备
	private MObject findCentralMObject(List nodelist, List linklist)
	{
		// Counts how many link endpoints each ID has, e.g. links A-B and A-C give A 2, B 1, C 1,
		// so A is chosen.
		HashMap nummap = new HashMap();
		Iterator ilinks = linklist.iterator();
		while(ilinks.hasNext())
		{
			MObject mob = (MObject)ilinks.next();
			Long starid = (Long)mob.get("StartMObjectID");
			Integer startnum = (Integer)nummap.get(starid);
			if(startnum == null)
			{
				nummap.put(starid, new Integer(1));
			}
			else
			{
				nummap.put(starid, new Integer(startnum.intValue()+1));
			}
			Long endid = (Long)mob.get("EndMObjectID");
			Integer endnum = (Integer)nummap.get(endid);
			if(endnum == null)
				nummap.put(endid, new Integer(1));
			else
				nummap.put(endid, new Integer(endnum.intValue()+1));
		}
		int maxnum = 0;
		Long maxid = null;
		Iterator iids = nummap.keySet().iterator();
		while(iids.hasNext())
		{
			Long id = (Long)iids.next();
			Integer num = (Integer)nummap.get(id);
			// Strictly greater keeps the first maximum met, so among tied IDs the HashMap
			// iteration order decides.
			if(num.intValue() > maxnum)
			{
				maxnum = num.intValue();
				maxid = id;
			}
		}
		Iterator imobs = nodelist.iterator();
		while(imobs.hasNext())
		{
			MObject mob = (MObject)imobs.next();
			Long id = (Long)mob.get("ID");
			// Returns null when the most-linked ID belongs to no node in nodelist, letting build
			// fall back to the start object.
			if(id.longValue() == maxid.longValue())
				return mob;
		}
		return null;
	}
}
