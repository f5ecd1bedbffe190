// Stand-in for the shared library kd.swc.hsbp: the base of payroll bill plug-ins.
package kd.swc.hsbp.formplugin.web;

import kd.bos.form.plugin.AbstractFormPlugin;

public class SWCDataBaseEdit extends AbstractFormPlugin {
}
