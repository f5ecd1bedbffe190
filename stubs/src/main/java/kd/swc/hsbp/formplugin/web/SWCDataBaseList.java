// Stand-in for the shared library kd.swc.hsbp: the base of payroll list plug-ins.
package kd.swc.hsbp.formplugin.web;

import kd.bos.list.plugin.AbstractListPlugin;

public class SWCDataBaseList extends AbstractListPlugin {
}
