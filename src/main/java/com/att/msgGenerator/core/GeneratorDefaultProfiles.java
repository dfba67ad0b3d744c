/*
 * Defines named message-generation profiles, where each constant supplies its own thread mix
 * through makeThreads and a fixed expected message total through getNumOfMessages. While each
 * constant is being constructed, the field initializer calls makeThreads once, and the constructor
 * body then derives a MessagesBeanRatios from the resulting bean, so both stay fixed for the life
 * of the enum. Callers pick a constant and read getBean, getRatios and getNumOfMessages; none of
 * these rebuilds the threads.
 */
package com.att.msgGenerator.core;

import com.att.msgGenerator.beans.MessagesBean;
import com.att.msgGenerator.beans.MessagesBeanRatios;
import com.att.msgGenerator.beans.MessagesThreadType;

/**
 * Known profiles for messages generation
 *
 */
public enum GeneratorDefaultProfiles {
	
	/**
	 * Every constant returns a literal from getNumOfMessages rather than computing it from its
	 * thread types, so changing the MessagesThreadType arguments here or in any other constant
	 * also means updating that literal by hand.
	 */
	native_power_user {
		@Override
		protected MessagesBean makeThreads(){
		MessagesThreadType t1 = new MessagesThreadType("Light", 400, 2, 3, 0, 0);
		MessagesThreadType t2 = new MessagesThreadType("Medium", 80, 6, 10, 4, 0);
		MessagesThreadType t3 = new MessagesThreadType("Heavy", 20, 60, 100, 40, 0);
		return new MessagesBean(t1, t2, t3);
		}
		
		@Override
		public int getNumOfMessages(){
			return 7600;
		}
	},
	native_power_user2 {
		@Override
		protected MessagesBean makeThreads(){
			MessagesThreadType t1 = new MessagesThreadType("Light", 400, 1, 1, 0, 0);
			MessagesThreadType t2 = new MessagesThreadType("Medium", 80, 5, 5, 2, 0);
			MessagesThreadType t3 = new MessagesThreadType("Heavy", 20, 100, 150, 25, 0);
			MessagesThreadType t4 = new MessagesThreadType("Super", 1, 500, 880, 85, 0);
			return new MessagesBean(t1, t2, t3, t4);
		}
		
		@Override
		public int getNumOfMessages(){
			return 8725;
		}
	},
	/**
	 * Builds the same four thread types with the same arguments and total as native_power_user2;
	 * the two are independent, so editing one does not change the other.
	 */
	power_user {
		@Override
		protected MessagesBean makeThreads(){
			MessagesThreadType t1 = new MessagesThreadType("Light", 400, 1, 1, 0, 0);
			MessagesThreadType t2 = new MessagesThreadType("Medium", 80, 5, 5, 2, 0);
			MessagesThreadType t3 = new MessagesThreadType("Heavy", 20, 100, 150, 25, 0);
			MessagesThreadType t4 = new MessagesThreadType("Super", 1, 500, 880, 85, 0);
			return new MessagesBean(t1, t2, t3, t4);
		}
		@Override
		public int getNumOfMessages(){
			return 8725;
		}
	},
	X_100000msg_3000th {
		@Override
		protected MessagesBean makeThreads(){
			MessagesThreadType t1 = new MessagesThreadType("Light", 400, 2, 2, 0, 0);
			MessagesThreadType t2 = new MessagesThreadType("Medium", 80, 10, 10, 2, 0);
			MessagesThreadType t3 = new MessagesThreadType("Heavy", 20, 200, 350, 25, 0);
			MessagesThreadType t4 = new MessagesThreadType("Super", 1, 650, 1100, 100, 0);
			return new MessagesBean(t1, t2, t3, t4);
		}
		@Override
		public int getNumOfMessages(){
			return 16710;
		}
	}, average_user {
		@Override
		protected MessagesBean makeThreads(){
			MessagesThreadType t1 = new MessagesThreadType("Default", 160, 0, 4, 0, 0);
			MessagesThreadType t2 = new MessagesThreadType("Short", 30, 5, 0, 0, 0);
			MessagesThreadType t3 = new MessagesThreadType("Long", 10, 85, 36, 10, 0);
			return new MessagesBean(t1, t2, t3);
		}
		
		@Override
		public int getNumOfMessages(){
			return 2100;
		}
	}, sms_only {
		@Override
		protected MessagesBean makeThreads(){
			MessagesThreadType t1 = new MessagesThreadType("Light", 400, 2, 3, 0, 0);
			MessagesThreadType t2 = new MessagesThreadType("Medium", 80, 6, 6, 0, 0);
			MessagesThreadType t3 = new MessagesThreadType("Heavy", 20, 125, 150, 0, 0);
			MessagesThreadType t4 = new MessagesThreadType("Super", 1, 660, 880, 0, 0);
			return new MessagesBean(t1, t2, t3, t4);
		}
		
		@Override
		public int getNumOfMessages(){
			return 10000;
		}
	},   one_thread_SMS {
		// Uses the three-argument MessagesThreadType constructor, a different overload from the
		// six-argument form used by the profiles above.
		@Override
		protected MessagesBean makeThreads(){
			MessagesThreadType t1 = new MessagesThreadType("One thread sms", 1, 100000);
			return new MessagesBean(t1);
		}
		
		@Override
		public int getNumOfMessages(){
			return 100000;
		}
	}, thread1_450s_450c_100m {
		@Override
		protected MessagesBean makeThreads(){
			MessagesThreadType t1 = new MessagesThreadType("thread1_450s_450c_100m", 1, 450, 450, 100);
			return new MessagesBean(t1);
		}
		
		@Override
		public int getNumOfMessages(){
			return 1000;
		}
	}, thread1_99640s_99640c_720m {
		@Override
		protected MessagesBean makeThreads(){
			MessagesThreadType t1 = new MessagesThreadType("thread1_99640s_99640c_720m", 1, 99640, 99640, 720);
			return new MessagesBean(t1);
		}
		
		@Override
		public int getNumOfMessages(){
			return 200000;
		}
	}, thread1_plus_super_user {
		@Override
		protected MessagesBean makeThreads(){
			MessagesThreadType t1 = new MessagesThreadType("thread1_99640s_99640c_720m", 1, 22000, 27280, 720);
			MessagesThreadType t2 = new MessagesThreadType("Light", 400, 2, 3, 0, 0);
			MessagesThreadType t3 = new MessagesThreadType("Medium", 80, 6, 10, 4, 0);
			MessagesThreadType t4 = new MessagesThreadType("Heavy", 20, 60, 100, 40, 0);
			return new MessagesBean(t1, t2, t3, t4);
		}
		
		@Override
		public int getNumOfMessages(){
			return 57600;
		}
	}, different_sizes {
		// Builds fourteen thread types, the first two with the three-argument overload and the
		// rest with the five-argument one, and passes all of them to a single MessagesBean.
		@Override
		protected MessagesBean makeThreads(){
			MessagesThreadType t1 = new MessagesThreadType("10 messages", 1, 10);
			MessagesThreadType t2 = new MessagesThreadType("50 messages", 1, 50);
			MessagesThreadType t3 = new MessagesThreadType("100 messages", 1, 90, 0, 10);
			MessagesThreadType t4 = new MessagesThreadType("500 messages", 1, 450, 0, 50);
			MessagesThreadType t5 = new MessagesThreadType("1000 messages", 1, 850, 0, 150);
			MessagesThreadType t6 = new MessagesThreadType("1500 messages", 1, 1300, 0, 200);
			MessagesThreadType t7 = new MessagesThreadType("2000 messages", 1, 1700, 0, 300);
			MessagesThreadType t8 = new MessagesThreadType("2500 messages", 1, 2200, 0, 300);
			MessagesThreadType t9 = new MessagesThreadType("5000 messages", 1, 4600, 0, 400);
			MessagesThreadType t10 = new MessagesThreadType("10000 messages", 1, 9000, 0, 1000);
			MessagesThreadType t11 = new MessagesThreadType("25000 messages", 1, 22000, 0, 3000);
			MessagesThreadType t12 = new MessagesThreadType("50000 messages", 1, 46000, 0, 4000);
			MessagesThreadType t13 = new MessagesThreadType("100000 messages", 1, 95000, 0, 5000);
			MessagesThreadType t14 = new MessagesThreadType("200000 messages", 1, 190000, 0, 10000);
			return new MessagesBean(t1, t2, t3, t4, t5, t6, t7, t8, t9, t10, t11, t12, t13, t14);
		}
		
		@Override
		public int getNumOfMessages(){
			return 397660;
		}
	};
	
	

	/**
	 * Initialized by calling the constant's own makeThreads before the constructor body runs,
	 * which is why the constructor can already test it; makeThreads therefore must not rely on
	 * ratios, which is still null at that point.
	 */
	private MessagesBean bean = makeThreads();
	/**
	 * Stays null if makeThreads returned null, since the constructor only extracts ratios from a
	 * non-null bean.
	 */
	private MessagesBeanRatios ratios;
			
	GeneratorDefaultProfiles(){
		if (bean != null){
			ratios = bean.extractRatios();
		} 
	}
	
	/**
	 * Called once per constant, from the bean field initializer during enum class initialization.
	 */
	protected abstract MessagesBean makeThreads();
	
	/**
	 * Default total of 0; each constant shown overrides it with its own figure.
	 */
	public int getNumOfMessages(){
		return 0;
	}
	
	/**
	 * Returns the same MessagesBean instance on every call, so all callers of one constant share
	 * it.
	 */
	public final  MessagesBean getBean(){
		return bean;
	}
	
	/**
	 * Derived once from the bean in the constructor and never recomputed, so it reflects the bean
	 * as it was when the constant was created.
	 */
	public final MessagesBeanRatios getRatios(){
		return ratios;
	}
	
}
