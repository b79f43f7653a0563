/*
 * Builds the text of an SQL WHERE clause, either from property, operator and value constraints
 * joined with and, or from a raw string given to sql(). Callers add constraints through eq, ge,
 * gt, le and lt, then call toSql; once sql() has been called, toSql returns only that raw text and
 * ignores every constraint.
 */
package com.obvirio.epaper.db;

import java.util.ArrayList;

public class Expression {
	/**
	 * Keeps Constraint objects in insertion order, which is the order toSql writes them in.
	 */
	private ArrayList expressions = null;

	private boolean isSqlMode = false;

	private String sql = null;

	/**
	 * Holds one comparison; both constructors leave op at 0, which toSql's default branch writes
	 * as =.
	 */
	class Constraint {
		private String property = null;

		private Object value = null;

		private int op = 0;

		static final int OP_EQ = 1;

		static final int OP_GE = 2;

		static final int OP_GT = 3;

		static final int OP_LE = 4;

		static final int OP_LT = 5;

		public Constraint() {

		}

		public Constraint(String property, Object value) {
			this.property = property;
			this.value = value;
		}

		public int getOp() {
			return op;
		}

		public String getProperty() {
			return property;
		}

		/**
		 * @return the value
		 */
		public Object getValue() {
			return value;
		}

		public void setOp(int op) {
			this.op = op;
		}

		public void setProperty(String field) {
			this.property = field;
		}

		/**
		 * @param value
		 *            the value to set
		 */
		public void setValue(Object value) {
			this.value = value;
		}

	}

	public Expression() {
		expressions = new ArrayList();
	}

	/**
	 * These adders only append, so eq called twice on one property yields two conditions joined
	 * with and.
	 */
	public void eq(String property, Object value) {
		Constraint constraint = new Constraint();
		constraint.setProperty(property);
		constraint.setValue(value);
		constraint.setOp(Constraint.OP_EQ);
		expressions.add(constraint);
	}

	public void ge(String property, Object value) {
		Constraint constraint = new Constraint();
		constraint.setProperty(property);
		constraint.setValue(value);
		constraint.setOp(Constraint.OP_GE);
		expressions.add(constraint);
	}

	public void gt(String property, Object value) {
		Constraint constraint = new Constraint();
		constraint.setProperty(property);
		constraint.setValue(value);
		constraint.setOp(Constraint.OP_GT);
		expressions.add(constraint);
	}

	public void le(String property, Object value) {
		Constraint constraint = new Constraint();
		constraint.setProperty(property);
		constraint.setValue(value);
		constraint.setOp(Constraint.OP_LE);
		expressions.add(constraint);
	}

	public void lt(String property, Object value) {
		Constraint constraint = new Constraint();
		constraint.setProperty(property);
		constraint.setValue(value);
		constraint.setOp(Constraint.OP_LT);
		expressions.add(constraint);
	}

	/**
	 * Raw mode stays on for good; a later call replaces the text, but nothing switches back to
	 * constraints.
	 */
	public void sql(String sql) {
		this.isSqlMode = true;
		this.sql = sql;
	}

	public String toSql() {
		if (isSqlMode)
			return sql;

		StringBuffer sb = new StringBuffer();

		// For example, eq("status", 2) then ge("range", "10") gives status = 2 and range >= '10';
		// the property is inserted as written.
		for (int i = 0; i < expressions.size(); i++) {
			Constraint constraint = (Constraint) expressions.get(i);

			String property = constraint.getProperty();
			Object value = constraint.getValue();

			if (i > 0)
				sb.append(" and ");

			sb.append(property);
			sb.append(" ");

			int op = constraint.getOp();

			switch (op) {
			case Constraint.OP_EQ:
				sb.append("=");
				break;
			case Constraint.OP_GE:
				sb.append(">=");
				break;
			case Constraint.OP_GT:
				sb.append(">");
				break;
			case Constraint.OP_LE:
				sb.append("<=");
				break;
			case Constraint.OP_LT:
				sb.append("<");
				break;
			default:
				sb.append("=");

			}

			sb.append(" ");
			// Only Integer is written unquoted, so a Long 5 becomes '5' and a null value becomes
			// the quoted text 'null'.
			if (value instanceof Integer) {
				sb.append(((Integer) value).intValue());
			} else if (value instanceof String) {
				sb.append("'");
				// quotes are doubled so the value stays a single SQL literal
				sb.append(((String) value).replace("'", "''"));
				sb.append("'");
			} else {
				sb.append("'");
				sb.append(String.valueOf(value).replace("'", "''"));
				sb.append("'");
			}

		}
		return sb.toString();

	}
}
